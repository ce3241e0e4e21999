package net.java.valnelio.struts.actions;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.util.Log;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.ForwardAction;

/**
 * Create a new tiled page on the fly.
 * In certain cases, multiple pages have the identical
 * contents.  To avoid having to generate separate pages 
 * for that contents, they can be created from a single page.
 * Instead of the typically use of the <code>name</code>
 * parameter to identify the definition of a page, a
 * custom action is used to create the page from parameter
 * information associated with an action.
 *
 * The parameter to this class should be two parameters,
 * first the tiles page definition and second the body-file attribute.
 */
public class ValnelioTilesForward extends ForwardAction
{
    Log log = Log.getInstance(
        "net.java.valnelio.struts.actions.ValnelioTilesForward");

    /**
     * Process the specified HTTP request, and create the
     * corresponding HTTP response (or forward to another
     * web component that will create it).  Return an
     * ActionForward instance describing where and how
     * control should be forwarded.
     *
     */
    public ActionForward execute(ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest req, 
            HttpServletResponse resp) throws Exception
    {
        String parms = mapping.getParameter();
        StringTokenizer tok = new StringTokenizer(parms, ",");
        String tile = tok.nextToken();
        String path = tok.nextToken();
        log.info("tile=" + tile + "; body=" + path);
        req.setAttribute("body", path);
        ActionMapping newMapping = new ActionMapping();
        newMapping.setPath(mapping.getPath());
        newMapping.setParameter(tile);
        return super.execute(newMapping, form, req, resp);
    }
}
