package net.java.valnelio.struts.actions;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ActionUtils
{
    /**
     * Clean out non-specified checkboxes.
     * In an HTML page rendered through Struts, if a checkbox is not
     * selected, the corresponding variable does not appear in the
     * response. As a result, the corresponding parameter is
     * not removed from the form bean.  This code will select through
     * checkbox.elements, and remove any that were not specified
     * in the HttpServletRequest.  This does the Struts engine a favor
     * so that the in-play data can be used.
     * @param mapName is the Struts name for the map.
     * @param prefix is the prefix to elements of the map.
     * @param req is the request with the current data.
     * @param parms is the Map with the current data.
     */
    public static void handleCheckboxes(
            String mapName, String prefix, HttpServletRequest req, Map parms)
    {
        for (Iterator it = parms.keySet().iterator(); it.hasNext(); ) {
            String parmName = (String)it.next();
            if (parmName.startsWith(prefix)) {
                if (req.getParameter(mapName + "(" + parmName + ")") ==  null) {
                    // Not being used so remove from map
                    it.remove();    
                }
            }
        }
    }

    /**
     * Verify a required floating point parameter.
     * @param parms is the map for the request data
     * @param name is the parameter name
     * @param min is the minimum value.
     * @param max is the maximum value.
     * @return whether the parameter met the requirements
     */
    public static boolean checkRequiredDouble(Map parms, String name, double min, double max)
    {
        String valStr = (String)parms.get(name);

        // Check the most basic case of having something to work with.
        if ((valStr == null) || (valStr.trim().length() == 0)) {
            return false;
        }
      
        // Process the non-empty case.
        return checkOptionalDouble(parms, name, min, max);
    }
    
    /**
     * Verify an optional floating point parameter.
     * @param parms is the map for the request data
     * @param name is the parameter name
     * @param min is the minimum value.
     * @param max is the maximum value.
     * @return whether the parameter met the requirements
     */
    public static boolean checkOptionalDouble(Map parms, String name, double min, double max)
    {
        String valStr = (String)parms.get(name);

        // If the parameter is not being specified, then it would meet the check.
        if (valStr == null) return true;
        
        // Similarly, if the parameter is empty, then it would also meet the check.
        valStr = valStr.trim(); 
        if (valStr.length() == 0) return true;

        // Now for the most obvious check
        try {
            double dVal = Double.parseDouble(valStr);
            if ((dVal < min) || (dVal > max)) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Verify a required integer parameter.
     * @param parms is the map for the request data
     * @param name is the parameter name
     * @param min is the minimum value.
     * @param max is the maximum value.
     * @return whether the parameter met the requirements
     */
    public static boolean checkRequiredLong(Map parms, String name, long min, long max)
    {
        String valStr = (String)parms.get(name);

        // Check the most basic case of having something to work with.
        if ((valStr == null) || (valStr.trim().length() == 0)) {
            return false;
        }
      
        // Process the non-empty case.
        return checkOptionalLong(parms, name, min, max);
    }
    
    /**
     * Verify an optional integer parameter.
     * @param parms is the map for the request data
     * @param name is the parameter name
     * @param min is the minimum value.
     * @param max is the maximum value.
     * @return whether the parameter met the requirements
     */
    public static boolean checkOptionalLong(Map parms, String name, long min, long max)
    {
        String valStr = (String)parms.get(name);

        // If the parameter is not being specified, then it would meet the check.
        if (valStr == null) return true;
        
        // Similarly, if the parameter is empty, then it would also meet the check.
        valStr = valStr.trim(); 
        if (valStr.length() == 0) return true;

        // Now for the most obvious check
        try {
            long iVal = Long.parseLong(valStr);
            if ((iVal < min) || (iVal > max)) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }
        
    /**
     * Verify a range of required integer parameters.
     * @param parms is the map for the request data
     * @param lowName is the parameter name for the smaller value
     * @param highName is the parameter name for the larger value
     * @return whether the parameter met the requirements
     */
    public static boolean checkRequiredLongRange(
            Map parms, String lowName, String highName)
    {
        String lowStr = (String)parms.get(lowName);
        String highStr = (String)parms.get(highName);

        // Check the most basic case of having something to work with.
        if ((lowStr == null) || (lowStr.trim().length() == 0)) {
            return false;
        }
        if ((highStr == null) || (highStr.trim().length() == 0)) {
            return false;
        }
      
        // Process the non-empty case.
        return checkOptionalLongRange(parms, lowName, highName);
    } 

    /**
     * Verify a range of optional integer parameters.
     * @param parms is the map for the request data
     * @param lowName is the parameter name for the smaller value
     * @param highName is the parameter name for the larger value
     * @return whether the parameter met the requirements
     */
    public static boolean checkOptionalLongRange(
            Map parms, String lowName, String highName)
    {
        String lowStr = (String)parms.get(lowName);
        
        // If the parameter is not being specified, then it would meet the check.
        if (lowStr == null) return true;
        
        // Similarly, if the parameter is empty, then it would also meet the check.
        lowStr = lowStr.trim(); 
        if (lowStr.length() == 0) return true;

        String highStr = (String)parms.get(highName);
        
        // If the parameter is not being specified, then it would meet the check.
        if (highStr == null) return true;
        
        // Similarly, if the parameter is empty, then it would also meet the check.
        highStr = highStr.trim(); 
        if (highStr.length() == 0) return true;

        // Now for the most obvious check
        try {
            long lowVal = Long.parseLong(lowStr);
            long highVal = Long.parseLong(highStr);
            if (lowVal > highVal) {
                return false;
            } else {
                return true;
            }        
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Determine the lowest suffix for a parameter.
     * In some cases, the HTML code can have a large number
     * of parameters.  To avoid having to distinguish them 
     * individually, the names are assumed to have a numeric suffix.
     * Start from the lower boundary and step upward.
     * @param req is the request with these parameters
     * @param parmName is the base parameter name.
     * @param low is the lower boundary value.
     * @param high is the high boundary value value.
     * @return the lowest suffix found or -1 if none where found.
     */
    public static int findNumSuffixParm(
            HttpServletRequest req, String parmName, 
                int low, int high)
    {
        int ret = -1;
        for (int i = low; i <= high; i++) {
            if (req.getParameter(parmName + i) != null) {
                ret = i;
                break;
            }
        }
        return ret;
    }
}
