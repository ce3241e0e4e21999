package net.java.valnelio.common.util;

import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;

/**
 * Evaluates a list of conditions on a measurement.  Each condition is
 * either the name of a field that must be present (a String), or an
 * ArgArray {"name", "value"}: the field's text must equal the value.
 */
public class ConditionEval {

    /**
     * @param conditions the conditions; null or empty always holds
     * @param meas the measurement
     * @return true when every condition holds
     */
    public boolean evaluateToBool(Vector conditions, ArgArray meas) {
	if (conditions == null)
	    return true;
	for (int i = 0; i < conditions.size(); i++) {
	    Object cond = conditions.get(i);
	    if (cond instanceof ArgArray) {
		ArgArray c = (ArgArray)cond;
		String val = meas.getString(c.getString("name"));
		if (val == null || !val.equals(c.getString("value")))
		    return false;
	    } else if (!meas.containsKey(cond.toString())) {
		return false;
	    }
	}
	return true;
    }
}
