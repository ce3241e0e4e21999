/*
 * Tests the request-parameter helpers in ActionUtils against plain maps of parameter values and a
 * fake servlet request that reads from such a map. The map keys name each case, such as "below",
 * "bad" or "empty", so the case appears in assertion messages. Each check is tested in a required
 * and an optional form. Required checks fail on an empty or missing value, while optional checks
 * accept it; both fail on a bad or out-of-range value.
 */
package net.java.valnelio.struts.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

public class ActionUtilsTest {

    /** A request that answers getParameter from a map. */
    static HttpServletRequest request(final Map reqParms) {
        // The proxy answers only getParameter, looked up by its first argument. Any other request
        // method throws UnsupportedOperationException naming that method, so a test fails loudly
        // if ActionUtils starts calling something else.
        return (HttpServletRequest)Proxy.newProxyInstance(
            ActionUtilsTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
            new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) {
                    if (m.getName().equals("getParameter"))
                        return reqParms.get(args[0]);
                    throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    /**
     * Arguments alternate key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException when it reads kv[i + 1] for the last key.
     */
    static Map map(String... kv) {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void checkboxesNotInRequestAreRemoved() {
        Map parms = map("cb_a", "on", "cb_b", "on", "other", "x");
        // The request holds "form(cb_a)" in the form-name wrapping but "cb_b" unwrapped. Only cb_a
        // is kept, so a checkbox counts as present only in that wrapped form. "other" lacks the
        // "cb_" prefix and is left alone.
        ActionUtils.handleCheckboxes("form", "cb_",
            request(map("form(cb_a)", "on", "cb_b", "on")), parms);
        assertEquals(map("cb_a", "on", "other", "x"), parms);
    }

    @Test
    void numberedSuffixGivesLowestPresentInBounds() {
        // row3 holds an empty string yet is found, so an empty value counts as present. Bounds
        // 1..5 give 3, and bounds starting at 4 skip row3 and give 4. row9 lies outside 5..8, and
        // no "col" keys exist, so both give -1.
        HttpServletRequest req = request(map("row3", "", "row4", "x", "row9", "x"));
        assertEquals(3, ActionUtils.findNumSuffixParm(req, "row", 1, 5));
        assertEquals(4, ActionUtils.findNumSuffixParm(req, "row", 4, 5));
        assertEquals(-1, ActionUtils.findNumSuffixParm(req, "row", 5, 8));
        assertEquals(-1, ActionUtils.findNumSuffixParm(req, "col", 0, 10));
    }

    @Test
    void doubleChecks() {
        // " 2.5 " passes, so surrounding spaces are ignored. "low" and "high" equal the bounds 1
        // and 3 and pass, so both bounds are inclusive.
        Map p = map("in", " 2.5 ", "low", "1", "high", "3", "below", "0.99",
            "above", "3.01", "bad", "x2", "empty", "");
        for (String n : new String[] {"in", "low", "high"}) {
            assertTrue(ActionUtils.checkRequiredDouble(p, n, 1, 3), n);
            assertTrue(ActionUtils.checkOptionalDouble(p, n, 1, 3), n);
        }
        for (String n : new String[] {"below", "above", "bad"}) {
            assertFalse(ActionUtils.checkRequiredDouble(p, n, 1, 3), n);
            assertFalse(ActionUtils.checkOptionalDouble(p, n, 1, 3), n);
        }
        assertFalse(ActionUtils.checkRequiredDouble(p, "empty", 1, 3));
        assertFalse(ActionUtils.checkRequiredDouble(p, "missing", 1, 3));
        assertTrue(ActionUtils.checkOptionalDouble(p, "empty", 1, 3));
        assertTrue(ActionUtils.checkOptionalDouble(p, "missing", 1, 3));
    }

    @Test
    void longChecks() {
        Map p = map("in", " 5 ", "low", "-2", "high", "10", "below", "-3",
            "above", "11", "frac", "5.0", "bad", "five", "empty", "");
        for (String n : new String[] {"in", "low", "high"}) {
            assertTrue(ActionUtils.checkRequiredLong(p, n, -2, 10), n);
            assertTrue(ActionUtils.checkOptionalLong(p, n, -2, 10), n);
        }
        // "5.0" is rejected even though its value is whole, so decimal text is not accepted as a
        // long.
        for (String n : new String[] {"below", "above", "frac", "bad"}) {
            assertFalse(ActionUtils.checkRequiredLong(p, n, -2, 10), n);
            assertFalse(ActionUtils.checkOptionalLong(p, n, -2, 10), n);
        }
        assertFalse(ActionUtils.checkRequiredLong(p, "empty", -2, 10));
        assertFalse(ActionUtils.checkRequiredLong(p, "missing", -2, 10));
        assertTrue(ActionUtils.checkOptionalLong(p, "empty", -2, 10));
        assertTrue(ActionUtils.checkOptionalLong(p, "missing", -2, 10));
    }

    @Test
    void longRangeChecks() {
        // b and c are both 7, with b padded by spaces, and b,c passes, so equal ends are allowed.
        // b,a (7 then 3) fails. Optional ranges pass when either end is empty or missing, but
        // still fail on bad text or reversed order.
        Map p = map("a", "3", "b", " 7 ", "c", "7", "bad", "7x", "empty", "");
        assertTrue(ActionUtils.checkRequiredLongRange(p, "a", "b"));
        assertTrue(ActionUtils.checkRequiredLongRange(p, "b", "c"));
        assertFalse(ActionUtils.checkRequiredLongRange(p, "b", "a"));
        assertFalse(ActionUtils.checkRequiredLongRange(p, "a", "bad"));
        assertFalse(ActionUtils.checkRequiredLongRange(p, "a", "empty"));
        assertFalse(ActionUtils.checkRequiredLongRange(p, "missing", "a"));
        assertFalse(ActionUtils.checkOptionalLongRange(p, "c", "a"));
        assertFalse(ActionUtils.checkOptionalLongRange(p, "bad", "a"));
        assertTrue(ActionUtils.checkOptionalLongRange(p, "empty", "a"));
        assertTrue(ActionUtils.checkOptionalLongRange(p, "b", "missing"));
    }
}
