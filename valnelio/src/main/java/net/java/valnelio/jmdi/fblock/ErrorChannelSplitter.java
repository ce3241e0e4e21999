package net.java.valnelio.jmdi.fblock;

import java.util.Enumeration;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.meas.collection.Record;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.service.CommFabric;
import net.java.valnelio.jmdi.service.SubscriberCallback;

/**
 * Converts the 'error' field of incoming measurements into a separate
 * set of channels whose names carry an 'Err-' prefix.
 * It also publishes metadata for the converted channels and requests
 * missing metadata from the measurement source.
 *
 */

public class ErrorChannelSplitter extends FunctionBlock
		implements SubscriberCallback {
	
	/**
	 * Keyed by source authority; each entry holds the pending "mid" strings to ask that source
	 * for, and is removed in doSendRequest once sent.
	 */
	Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.ErrorChannelSplitter");
	ArgArray requestArr = new ArgArray();
	String metadataTopic;
	
	short StoreMeasSubNum;
    short MetadataSubNum;
    short GettingMsgsSubNum;
    short StoreMeasPubNum;
	short MetadataPubNum;
	
	ServerDataInterface sdBlk = null;
	
	/**
	 * "metadataSub" is added to the subPorts entry before super.configure, and its ID is looked up
	 * only after it, like the other ports.
	 */
	public void configure(ArgArray configuration) throws Exception {
        
		metadataTopic = configuration.getString("metadataTopic");

		// automatically subscribe to metadata changes
		ArgArray subPorts = configuration.getArgArray(
				"FunctionBlock.subPorts");
		ArgArray mdSubArr = new ArgArray();
		mdSubArr.put("qual", metadataTopic);				
		subPorts.put("metadataSub", mdSubArr);

		// configure base
		super.configure(configuration);
        //
		// load ServerData DB Interface
		//
		NCAPBlock ncap = NCAPBlock.getNCAPBlock();
		String sdBlkName = configuration.getString("serverDataBlock",
				"ValnelioServerDataBlock");
		// Looked up under "serverDataBlock", defaulting to "ValnelioServerDataBlock";
		// processStoreMeas uses it to decide whether to build or request metadata.
		sdBlk = (ServerDataInterface)ncap.lookupObject(sdBlkName);

		//
		// pub sub
		//
		StoreMeasSubNum = getSubIDFromName("storeMeasurementSub");
		StoreMeasPubNum = getPubIDFromName("storeMeasurementPub");
		MetadataSubNum = getSubIDFromName("metadataSub");
		MetadataPubNum = getPubIDFromName("metadataPub");
		GettingMsgsSubNum = getSubIDFromName("gettingMessagesSub");
	}

	/**
	 * A subId matching none of the three ports is ignored.
	 */
	public void notifySubscriber(short subId, String topic, ArgArray inArgs)
			throws OpException {
		if (subId==StoreMeasSubNum) {
			processStoreMeas(inArgs);
        } else if (subId==MetadataSubNum) {
        	processMd(inArgs);
        } else if (subId==GettingMsgsSubNum) {
        	doSendRequest(inArgs);
        }
	}
	
	/**
	 * Only sections carrying "errorInfo" become Err- metadata; nothing is published when none do.
	 * A reply to GetMetaData is addressed to metadataTopic, so it also arrives here.
	 */
	private void processMd(ArgArray inArgs) throws OpException {
    	//get the incoming metadata array
    	Vector mdVect = inArgs.getVector("result");
    	
    	// Create a new Vector for the outgoing result metadata
    	Vector errMdVect = new Vector();
    	
    	//Nothing to do if notified of an empty vector or of an empty array
    	if ( (mdVect != null) && (mdVect.size() !=0) ) {

    		// loop on metadata sections
    		Enumeration it = mdVect.elements();
			while(it.hasMoreElements()) {
				ArgArray mdArr = (ArgArray)it.nextElement();
				if(mdArr.containsKey("errorInfo")) {
					errMdVect.add(buildErrMetadata(mdArr));
				}

			}
			
			// Send published metadata modified with "Err-" prefix 
	    	if(errMdVect.size() > 0) {
	    		ArgArray errMdArr = new ArgArray();
	    		errMdArr.put("result", errMdVect);
				publish(MetadataPubNum, errMdArr);
	    	}
    	}
	}

	/**
	 * Sends one GetMetaData request per authority with every pending mid, then clears that
	 * authority's list. Ids queued after this call wait for the next notification.
	 */
	private void doSendRequest(ArgArray parms) {

		//get the Dest ArgArray and process
		ValnelioId dest = (ValnelioId)parms.get("Dest");
		String destAuth = dest.getAuthority();
	
		// Just return if not given a destination address
		if(destAuth == null) {
			return;
		}
		
		Vector mdList = requestArr.getVector(destAuth);
		if((mdList == null) || (mdList.size()==0)) {
			//Nothing to do if nothing is waiting to be requested
			return;
		}

		// Create the request destination
		ValnelioId reqDest = new ValnelioId();
		reqDest.setAuthority(destAuth);
		// The request goes to the source ("i") and names metadataTopic ("p") as the reply
		// destination, which this block subscribes to via metadataSub.
		reqDest.setObjectType("i");
		
		// Create the reply destination
		ValnelioId ret = new ValnelioId();
		ret.setObjectType("p");
		ret.setObjectName(metadataTopic);

		//Build the request payload with the pending ids
        ArgArray payload = new ArgArray();
        payload.put("arg1", mdList);

        // Create request message
        ArgArray message =
        						CommFabric.createClientMessage(
        								reqDest, "GetMetaData", 
        								payload, ret, null);

      //Client sends a message...
    	CommFabric.getCommFabric().sendMessage(message);
    	
    	requestArr.remove(destAuth);
	}
	
	/**
	 * Builds Err- metadata from a source section. Example: ch "temp", mid "42", description
	 * "Temperature" gives ch "Err-temp", mid "Err-42", description "Error of Temperature". When
	 * "errorInfo" is present it becomes the enum description and the data type becomes "Enum".
	 */
	private ArgArray buildErrMetadata(ArgArray measMd) {
		

		ArgArray errMeasMd = new ArgArray();
		copyIdsTo(measMd, errMeasMd);

		//Handle "errorInfo" position
		String errInfo = measMd.getString("errorInfo");

		if(errInfo != null) {
			errMeasMd.put("errorInfo", errInfo);
			errMeasMd.put("enumDesc", errInfo);
			errMeasMd.put("dataType", "Enum");
		}

		//add "Error of " to "description" position
		String desc = measMd.getString("description");

		if(desc != null) {
			errMeasMd.put("description", "Error of " + desc);
		}

		return(errMeasMd);

	}
	
	/**
	 * Every measurement with an "error" field yields one Err- measurement whose value is that
	 * field. Metadata is built locally, requested from the source, or both, depending on the
	 * server data store.
	 */
	private void processStoreMeas(ArgArray inArgs) throws OpException {
        
		
		Record errRecord = new Record();
    	Vector errMd = new Vector();

		// loop on measurement sections
		Enumeration it = inArgs.keys();
		while(it.hasMoreElements()) {

			String measKey = (String)it.nextElement();
			ArgArray meas = inArgs.getArgArray(measKey);

			// look for "error" metadata field
			Object errorValue = meas.get("error");

			
			if(errorValue != null) {
				// preparing measurementCollection Record
				//  for all "error" metadata fields, one new measurement is generated
				//   with "Err-" prefix to the channel, with "error" metadata field
				Measurement newMeas = new Measurement();

				// use the "error" field as the value of the new measurement
				newMeas.put("value", errorValue);

				// copy some of the fields
				copyAttr("timestamp", meas, newMeas);
				copyAttr("location", meas, newMeas);
				copyIdsTo(meas, newMeas);	
				ValnelioId measUrl = (ValnelioId)newMeas.get("id"); 
				// copyIdsTo always writes "ch", so a source with no channel gives "Err-unknown"
				// here too.
				String chName = measUrl.getItem("ch","Err-unknown");

				// assemble record
				errRecord.put(chName, newMeas);

				// preparing metadata publish
				boolean doBuild = true;

				//================================================================
				// For this particular mid, should we:
				//   Build new metadata from the newMeas "errorInfo" field?
				//   Request Metadata from the native source?
				//================================================================
				
				long mid;
				ArgArray props;
				
				boolean request = true;
				try {
					// If this lookup throws, the exception is logged and both doBuild and request
					// stay true.
					mid = sdBlk.getMeasDbid(measUrl.toString());
					// -1 means the store has no entry: metadata is then both generated locally and
					// requested. With an entry, it is requested only if the stored properties lack
					// "errorInfo".
					if (mid!=-1) {
						// ...act iff the server data store has this mid
						doBuild = false;
						props = sdBlk.getMeasMetadata(mid);
						if((props == null) || 
								(!props.containsKey("errorInfo"))) {
							request = true;
						} else {
							request = false;
						}
					}
				} catch(Exception e) {
					log.log(3, "Unexpected exception",e);
				}

				// Publish the generated metadata?
				if (doBuild) {
					errMd.add(buildErrMetadata(meas));
				} 

				// Send a request for Metadata to the source?
				if (request) {
					String destAuth = measUrl.getAuthority();
					Vector mdList = requestArr.getVector(destAuth);
					// Is this a new Connection?
					if(mdList==null) {
						mdList = new Vector();
						requestArr.put(destAuth, mdList);
					} 

					//Don't re-request ids that already have a request
					//  waiting.
					String valMdIdStr = meas.getString("mid");
					if(!mdList.contains(valMdIdStr)) {
						mdList.add(valMdIdStr);
					}  
				}
				
			} 
		}
    	
		//Publish the built metadata
		//Only publish if at least one new md has been added. 
		if(errMd.size() > 0) {
			ArgArray errMdArr = new ArgArray();
			errMdArr.put("result", errMd);
			publish(MetadataPubNum, errMdArr);
		}

		//Publish the new error measurements 
		if(errRecord.size() > 0) {
			publish(StoreMeasPubNum, errRecord);
		}
		
	}
	
	/**
	 * Works on a copy of the id so the incoming measurement keeps its channel. Example: ch "temp"
	 * becomes "Err-temp"; missing ch gives "Err-unknown"; missing mid gives "Err-unknown".
	 */
	private void copyIdsTo(ArgArray meas, ArgArray newMeas){
			
		ValnelioId mid;
		Object midObj = meas.get("id");
		//make a new ValnelioId to avoid changing the original id
		if(midObj instanceof ValnelioId) {
			mid = new ValnelioId((ValnelioId)midObj); 
		} else {
			mid = new ValnelioId(midObj.toString());
		}
			
		//Add "Err-" to the channel
		String chName = "Err-" + mid.getItem("ch","unknown");
		mid.putItem("ch", chName);

		//Put the ValnelioId in place for this measurement
		newMeas.put("id", mid);

		String mdidStr = "Err-" + meas.getString("mid", "unknown");
		newMeas.put("mid", mdidStr);
			
	}

	private void copyAttr(String attrName, ArgArray meas, ArgArray newMeas) {

		Object val = meas.get(attrName);
		if(val != null) {
			newMeas.put(attrName, val);
		}

	}

	public ArgArray perform(String operationId, ArgArray arguments) 
		throws Exception, OpException
	{
		//call base
		return super.perform(operationId, arguments);
	}


}
