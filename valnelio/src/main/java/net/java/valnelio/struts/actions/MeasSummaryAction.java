/*
 * Counts probes, their measurement channels and the stored measurement samples, and puts the three
 * totals plus the current time on the request for the success view. Block references are looked up
 * from the NCAP block on first use and cached in fields. Each probe id then drives one channel
 * lookup and one count query. Any exception is logged and switches the forward to exception.
 */
package net.java.valnelio.struts.actions;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.fblock.MeasInfoBlock;
import net.java.valnelio.jmdi.fblock.MeasStoreBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.ProbeBlock;
import net.java.valnelio.jmdi.fblock.UserBlock;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Creates a summary of the Valnelio data collected
 */
public class MeasSummaryAction extends Action {
  // Logging
  Log log = Log.getLogger(
  "net.java.valnelio.struts.actions.MeasSummaryAction");
  
  // Attributes
  UserBlock userBlk;
  /**
   * Cached on the first execute and reused by later requests that reach this action instance.
   */
  ProbeBlock probeBlk;
  MeasInfoBlock measInfoBlk;
  MeasStoreBlock measStoreBlk;
  
  /** 
   * Start the action.
   * @param mapping is the action mapping.
   * @param form is the form data, if available.
   * @param req is the request data.
   * @param resp is the response data.
   * @return an ActionForward with either success or exception
   *   as the forwarding path name.
   */
  public ActionForward execute(
            ActionMapping mapping, ActionForm form, 
            HttpServletRequest req, HttpServletResponse resp) 
        throws Exception {
    String ret = "success";
   
    ArgArray probes = null;
    
    try {
      // The group falls back to the session's user name, then to unknown when neither is set.
      String orgGrp = (String)req.getSession().getAttribute("orgGroup");

      if (orgGrp == null) {
	orgGrp = (String)req.getSession().getAttribute("userName");
	if (orgGrp == null)
	  orgGrp = "unknown";
      }

      if (probeBlk == null) {
              probeBlk = (ProbeBlock)NCAPBlock.getNCAPBlock().
                  lookupObject("ProbeBlock");              
      }
      
      if (measInfoBlk == null) {
              measInfoBlk = (MeasInfoBlock)NCAPBlock.getNCAPBlock().
                  lookupObject("MeasInfoBlock");              
      }

      if (measStoreBlk == null) {
              measStoreBlk = (MeasStoreBlock)NCAPBlock.getNCAPBlock().
                  lookupObject("MeasStoreBlock");              
      }

      if (orgGrp.compareTo("unknown") == 0)
	probes = probeBlk.getAll();
      else
	probes = probeBlk.getAll();
      
      // get summary information
      long numProbes = probes.size();
      long numMeasChannels = 0;
      long numMeasSamples = 0;
      Enumeration it = probes.elements();
      
      while (it.hasMoreElements()) {
	// The probe collection's elements are cast to Long probe ids, which key both the channel
	// lookup and the count query.
	Long prbId = (Long)it.nextElement();
	numMeasChannels += measInfoBlk.getAllByParent(prbId).size();
	
	ArgArray parms = new ArgArray();
	parms.put("pid", prbId);
	Vector res = 
	    measStoreBlk.getMeas("getCount byPid", parms);

	// The count query returns its total as the first element. With two probes holding 3 and 1
	// channels and 10 and 5 samples, the totals end at 4 channels and 15 samples.
	numMeasSamples += ((Number)res.get(0)).longValue();
      }
      
      req.setAttribute("numProbes", new Long(numProbes));
      req.setAttribute("numMeasChannels", new Long(numMeasChannels));
      req.setAttribute("numMeasSamples", new Long(numMeasSamples));
      req.setAttribute("dateTime", (new Date()).toString());
    } catch (Exception e) {
      log.log(1, "Exception:", e);
      // Attributes set before the failure stay on the request, but the view is switched to the
      // exception forward.
      ret = "exception";
    }
    return mapping.findForward(ret);
  }
}
