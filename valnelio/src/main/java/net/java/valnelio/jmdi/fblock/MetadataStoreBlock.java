package net.java.valnelio.jmdi.fblock;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.type.Units;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.service.CommFabric;

public class MetadataStoreBlock extends GenericArgArrayStoreBlock
   implements ServerDataInterface
{
   public static final String LASTMETADATADBID = "lastMetadataDbId";
   private static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.MetadataStoreBlock");
   
   protected ProbeBlock probeBlock = null;
   protected MeasInfoBlock measInfoBlock = null;
   protected NCAPBlock ncap = null;
   
   public static final String METADATAID = "metadataId";
   public static final String MID = "mid";

   private static final String RETOP = "retOp";
   private static final String PARTIAL = "partial";
   ArgArray requestMap = new ArgArray();
   private short gettingMessagesSub;
   private short metadataSub;
   private String metadataTopic;
   private short measSub;
   private short resendMeasPub;
   
   public MetadataStoreBlock()
   {
      super();
   }

   public ArgArray perform(String server_operation_id,
         ArgArray server_input_arguments) throws Exception
   {
      ArgArray ret = null;
      // A metadata reply is stored and returns null. Every other operation is handled by the
      // superclass.
      if (RETOP.equals(server_operation_id))   // Response from query for metadata
      {
         processNewMetadata(server_input_arguments);
      }
      else
      {
         ret = super.perform(server_operation_id, server_input_arguments);
      }
      return ret;
   }

   private void processNewMetadata(ArgArray server_input_arguments)
   throws OpException
    {
    try {
       
        // "result" must hold a Vector of ArgArrays. Each one is stored as full metadata, not
        // partial.
        Vector mdList = (Vector) server_input_arguments.get("result");
        for (int i = 0; i < mdList.size(); i++)
        {
           ArgArray mdAA = (ArgArray)mdList.get(i);
           updateMetadata(mdAA, false);
        }
    }
    catch(Exception e)
    {
       log.log(1, "Exception storing metadata", e);
       // Only the message is kept. Entries stored before the failure stay stored.
       throw new OpException(e.getMessage());
    }
   }


   public void notifySubscriber(short subId, String publicationTopic, ArgArray inArgs) throws OpException
   {
      if (subId == gettingMessagesSub)
      {
         ValnelioId dest = (ValnelioId)inArgs.get("Dest");
         sendRequest(dest);         
      }
      else if (subId == metadataSub)
      {
         processNewMetadata(inArgs);
      }
      else if (subId == measSub)
      {
         processMeas(inArgs);         
      }
   }
   
   
   public void processMeas(ArgArray inArgs)
   throws OpException
   {
      Enumeration it = inArgs.keys();
      while (it.hasMoreElements()) {
         String name = (String)it.nextElement();
         Measurement meas = (Measurement)inArgs.get(name);
         ValnelioId measJid = (ValnelioId)meas.get("id");
         try
         {
            // a new metaId may be generated for this meas
            long metaDbId = getOrCreateIdByName(meas);
            long measDbId = measInfoBlock.getIdByName(measJid);
            // The measurement may be locked. It is unlocked just long enough to add "metaId", then
            // relocked only if it was locked before.
            boolean isLocked = meas.locked();
            meas.unlock();
            meas.put("metaId", new Long(metaDbId));
            if (isLocked)
               meas.lock();
            // don't send metadata - just keep the ID available in case it is requested
            measInfoBlock.setAttr(measDbId, LASTMETADATADBID, metaDbId + "");
         }
         catch (Exception e)
         {
            // A failure affects only this measurement. The rest are still processed and all of
            // them are republished.
            log.log(1, "Error processing measurements metadata: " + measJid, e);
         }
      }
      // The same measurement objects are republished, now carrying "metaId" where it succeeded.
      publish(resendMeasPub, inArgs);
      
   }

   private void sendRequest(ValnelioId dest)
   {
      String destAuth = dest.getAuthority();
      if (destAuth == null)
         destAuth = "";
      Vector destList = (Vector)requestMap.get(destAuth);
      if (destList != null)
      {
         try
         {
            ArgArray payload = new ArgArray();
            payload.put("arg1", destList);
            ValnelioId msgDest = new ValnelioId(dest);
            msgDest.setObjectType("i");
            msgDest.setObjectName(null);
            ValnelioId retUrl = new ValnelioId();
            String retOp = null;
            // Without a metadata topic, the reply comes back to this instance as operation "retOp"
            // through perform(). With a topic, it is published and arrives on the "metadata"
            // subscription.
            if (metadataTopic == null)
            {
               retUrl.setObjectType("i");
               retUrl.setObjectName(getInstanceName());
               retOp = RETOP;
            }
            else
            {
               retUrl.setObjectType("p"); 
               retUrl.setObjectName(metadataTopic);            
            }
            // Send message
            ArgArray message = CommFabric.createClientMessage(msgDest, "GetMetaData", payload, retUrl, retOp);            
            CommFabric.getCommFabric().sendMessage(message);
            // The queued list is dropped only after a successful send. On failure it stays queued
            // for the next trigger.
            requestMap.remove(destAuth);
         }
         catch (Exception e)
         {
            log.log(1, "Unable to send request for metadata to " + dest, e);
         }
      }
   }

   /**
    * Stores the metadata associated to a measurement in the database.
    * @param measName name of the measurement
    * @param meas measurement
    * @return Association between the measurement and the metadata
    * @throws Exception
    */
   public ArgArray storeMetaData(String measName, Measurement meas)
      throws Exception
   {
      if (probeBlock == null)
         probeBlock = (ProbeBlock)ncap.lookupObject("ProbeBlock");  // TODO search for the right probe block
      // All three lookups run first. A negative ID means not found, and a missing probe aborts
      // before anything is written.
      String probeUrl = ProbeBlock.getProbeNameFromUrl(measName);
      long pid = probeBlock.getIdByName(probeUrl);
      long mid = measInfoBlock.getIdByName(measName);
      long metadataId = getIdByName(measName);
      
      if (pid < 0)
         throw new Exception("Probe not found for " + probeUrl);  // driver sends meas for probe not created??
      
      ArgArray attrMetadata;
      ArgArray propMetadata;

      if (mid < 0)
      {
         // Stores measInfo associated to this measurement
         // Its metadata will be persistent here
         mid = measInfoBlock.insert(pid, measName);
      }
      log.info("probeUrl: " + probeUrl);
      log.info("measName: " + measName);
      log.info("pid: " + pid);
      log.info("mid: " + mid);
      attrMetadata = new ArgArray();
      propMetadata = new ArgArray();
      Enumeration it = meas.keys();
      while (it.hasMoreElements()) {
         String name = (String)it.nextElement();
         // Avoid value, location, timestamp, error, id and cellTower
         if (isMetadata(name))
         {
            Object value =  meas.get(name);
            // Only these simple types become string attributes, while propMetadata keeps every
            // metadata value as is.
            if ((value instanceof Number) ||
                (value instanceof String) ||
                (value instanceof Float64) ||
                (value instanceof Units) ||
                (value instanceof TimeRepresentation) ||
                (value instanceof ValnelioId))
            {
               attrMetadata.put(name, value.toString());            
            }
            propMetadata.put(name, value);
         }
      }
      if (metadataId < 0)
      {
         log.info("Storing metadata for "+measName);
         metadataId = insert(mid, measName);
         setAllAttrs(metadataId, attrMetadata.getHashtable());
         setArgArray(metadataId, propMetadata);
      }
      else
      {
         ArgArray storedMetadata = (ArgArray)getArgArray(metadataId);  // TODO - getAllAttrs
         // If the metadata has changed, the old row keeps its data under a name with the current
         // milliseconds appended. The new row takes the plain name, so name lookups find the
         // latest.
         if ((storedMetadata == null) || (!storedMetadata.equals(propMetadata)))
         {
            // TODO atomic???
            log.info("Updating metadata for "+measName);
            rename(metadataId, measName+System.currentTimeMillis());  // time stamp to keep track of changes
            metadataId = insert(mid, measName);
            setAllAttrs(metadataId, attrMetadata.getHashtable());
            setArgArray(metadataId, propMetadata);
         }
      }
      ArgArray retArr = new ArgArray();
      retArr.put(MID, mid);
      retArr.put(METADATAID, metadataId);
      return retArr;
   }

   /**
    * Returns false for the six per-sample keys, so everything else counts as metadata.
    */
   public static boolean isMetadata(String name)
   {
      return (!"value".equals(name) &&
            !"location".equals(name) &&
            !"timestamp".equals(name) &&
            !"error".equals(name) &&
            !"id".equals(name) &&
            !"cellTower".equals(name));
   }
   

   // get metadata for a measurement
   public ArgArray getMetaData(long mid) throws Exception
   {
      // The last metadata ID is cached as an attribute of the measurement. When it is absent, it
      // is looked up by measurement name and cached.
      String mdId = measInfoBlock.getAttr(mid, LASTMETADATADBID);
      if (mdId == null)
      {
         String measName = measInfoBlock.getNameById(mid);
         long mdDbId = getIdByName(measName);  // last meta data is identified by measName
         if (mdDbId >= 0)
         {
            mdId = mdDbId + "";
            measInfoBlock.setAttr(mid, LASTMETADATADBID, mdId);
         }
      }
      if (mdId == null)
         return null;  // no metadata at all associated with this measurement
      long metadataId = 0;
      try
      {
         metadataId = Long.parseLong(mdId);  // it is identified by a Long
      } catch (Exception e)
      {
         log.log(3, "Problem parsing Long: " + mid + "," + mdId, e);
      }
      ArgArray metadata = (ArgArray)getArgArray(metadataId);
      if (metadata == null)
         metadata = getAllAttrs(metadataId);  // if not set, fetch all atribs and build ArgArray with them
      return metadata;
   }

   // ServerDataInterface: the measurements are those of the MeasInfoBlock
   public long getMeasDbid(String url) throws Exception
   {
      return measInfoBlock.getIdByName(url);
   }

   public String getMeasId(long mid) throws Exception
   {
      return measInfoBlock.getNameById(mid);
   }

   public ArgArray getMeasMetadata(long mid) throws Exception
   {
      return getMetaData(mid);
   }

   private ArgArray getAttrFromMeas(ArgArray meas, long mdidTs, boolean requesting) throws SQLException
   {
         ArgArray measMetadata = new ArgArray();

         Enumeration it = meas.keys();
         while (it.hasMoreElements()) {
            String name = (String)it.nextElement();
            if (isMetadata(name))
            {
               Object value =  meas.get(name);
               if ((value instanceof Number) ||
                   (value instanceof String) ||
                   (value instanceof Float64) ||
                   (value instanceof Units) ||
                   (value instanceof TimeRepresentation) ||
                   (value instanceof ValnelioId))
               {
                  measMetadata.put(name, value.toString());
               }
            }
         }
         // Every stored entry gets "midt", which is compared against before the base entry is
         // overwritten.
         measMetadata.put("midt", mdidTs+"");
         return measMetadata;
   }

   private ArgArray getPropsFromMeas(ArgArray meas, long mdidTs, boolean requesting) throws SQLException
   {
      ArgArray measMetadata = new ArgArray();

      Enumeration it = meas.keys();
      while (it.hasMoreElements()) {
         String name = (String)it.nextElement();
         if (isMetadata(name))
         {
            Object value =  meas.get(name);
            measMetadata.put(name, value);
         }
      }
      measMetadata.put("midt", mdidTs+"");
      return measMetadata;
   }

   public long getOrCreateIdByName(Measurement meas) throws Exception
   {
      return updateMetadata(meas, true);  
   }

   public long updateMetadata(ArgArray meas, boolean partialMD) throws Exception
   {
      ValnelioId measId = (ValnelioId)meas.get("id");
      String metadataIdBoth = meas.getString("mid");  // this identifies the measurement
      boolean requestMetadata = false;  // whether full metadata has to be requested

      // The measurement info block is looked up here if configure() has not set it yet.
      if (measInfoBlock == null)
         measInfoBlock = (MeasInfoBlock)NCAPBlock.getNCAPBlock().lookupObject("MeasInfoBlock");

      long mid = measInfoBlock.getIdByName(measId);
      String orgGroup = measInfoBlock.getAttr(mid, "orgGroup");

      if (orgGroup == null)
      {
         orgGroup = measInfoBlock.updateOrgGroup(mid);
      }

      // When the measurement has an org group, it prefixes both IDs, so the same "mid" under
      // different groups maps to different entries.
      String metadataIdGroup = metadataIdBoth;
      if (orgGroup != null)
         metadataIdGroup = orgGroup + "-" + metadataIdGroup;

      // The metadata ID is split at its last colon. "org:id" names the base entry and
      // "org:id:timestamp" names the full one. For example, "g-a:b:42" gives the base "g-a:b". An
      // ID with no colon is rejected.
      int cPos = metadataIdGroup.lastIndexOf(':');
      if (cPos < 0)
          throw new Exception("Missing timestamp in metadata ID: " + metadataIdGroup);
      // ID: org:id is used for "partial" metadata and full metadata is identified by org:id:timestamp
      String metadataIdStr = metadataIdGroup.substring(0, cPos);
      // get the metadata id to see if the unique ID is known, and get the base ID
      // with no timestamp, this base ID can be used to query full or partial metadata by org:id
      long mdid = super.getIdByName(metadataIdStr);
      // Both lookups run before any insert, so each negative result here means that entry is
      // created below.
      long mdidTs = super.getIdByName(metadataIdGroup);
      ArgArray md = null;
      ArgArray mdProps = null;

      if (mdidTs < 0)
      {
         // sething full or partial, create this ID
         mdidTs = insert(-1, metadataIdGroup);
         md = getAttrFromMeas(meas, mdidTs, partialMD);
         mdProps = getPropsFromMeas(meas, mdidTs, partialMD);

         setAllAttrs(mdidTs, md.getHashtable());
         setArgArray(mdidTs, mdProps);
         requestMetadata = partialMD;  // we may get metadata for this ID
         if (partialMD)
            setAttr(mdidTs, PARTIAL, System.currentTimeMillis()+"");
      }
      else if (!partialMD)
      {
         // we have the id, but we reciced full metadata, so update the atributes -- TODO - maybe keep filtering out other orgs????
         md = getAttrFromMeas(meas, mdidTs, partialMD);
         mdProps = getPropsFromMeas(meas, mdidTs, partialMD);
         setAllAttrs(mdidTs, md.getHashtable());
         setArgArray(mdidTs, mdProps);
      }

      if (mdid < 0)  // does not exist - need to store it even if partial
      {
         if (md == null)
            md = getAttrFromMeas(meas, mdidTs, partialMD);
         if (mdProps == null)
            mdProps = getPropsFromMeas(meas, mdidTs, partialMD);

         log.info("Creating new - "+metadataIdBoth);
         mdid = insert(-1, metadataIdStr);

         setAllAttrs(mdid, md.getHashtable());
         setArgArray(mdid, mdProps);
         requestMetadata = partialMD;   // may want to request full metadata for this ID
         // PARTIAL goes on the timestamped entry, not the base one, because the check below reads
         // it from mdidTs.
         if (partialMD)
            setAttr(mdidTs, PARTIAL, System.currentTimeMillis()+"");
      }
      else if (!partialMD)
      {
         // if we already have this metadata, only overwrite with new metadata if it is newer
         String mainTsStr = getAttr(mdid, "midt");
         long mainTs = Long.parseLong(mainTsStr);
         // The base entry is overwritten only when its stored "midt" is not greater than this
         // timestamped entry's ID. Long.parseLong throws if the base entry has no "midt".
         if (mainTs <= mdidTs)
         {
            log.info("Updating full - "+metadataIdBoth);
            if (md == null)
               md = getAttrFromMeas(meas, mdidTs, partialMD);
            if (mdProps == null)
               mdProps = getPropsFromMeas(meas, mdidTs, partialMD);
            // overwriting existing metatada for efficiency - should not do delete and insert for atomic behaviour -- TODO
            setAllAttrs(mdid, md.getHashtable());
            setArgArray(mdid, mdProps);
         }
      }
      
      // A timestamped entry still carrying PARTIAL has not yet received full metadata, so it is
      // requested again.
      if (partialMD && !requestMetadata)
      {
            // this metadata is in cache waiting for full metadata
            if (getAttr(mdidTs, PARTIAL) != null)  // was already requested
               requestMetadata = true;
      }

      // send a query for metadata for this measurement
      if (partialMD && requestMetadata)
      {
         ValnelioId measUrl = (ValnelioId)meas.get("id");
         String destAuth = measUrl.getAuthority();
         if (destAuth == null)
            destAuth = "";
         // Pending requests are grouped by the authority of the measurement's ID, with "" standing
         // for the local JMDI.
         Vector destList = (Vector)requestMap.get(destAuth);
         if (destList == null)
         {
            destList = new Vector();
            requestMap.put(destAuth, destList);
         }
         // The full "mid", timestamp included, is queued, and each distinct value appears only
         // once per authority.
         if (!destList.contains(metadataIdBoth))  // skip if identical metadata is already requested
            destList.add(metadataIdBoth);
         // A local request is sent at once. Requests for other authorities wait until a
         // "gettingMessages" notification names that destination.
         if (destAuth.length() == 0)  // deliver direct request if in same JMDI
            sendRequest(measUrl);
      }
       
      return mdid;
   }

   
   public void configure(ArgArray configuration) throws Exception
   {
      ncap = NCAPBlock.getNCAPBlock();
      // The table name defaults to "metadata" only when it is not configured.
      if (configuration.get("tableName") == null)
         configuration.put("tableName", "metadata");
      metadataTopic = configuration.getString("metadataTopic");
      if (metadataTopic != null)
      {
         ArgArray subPorts = configuration.getArgArray("FunctionBlock.subPorts");
         if (subPorts == null)
            subPorts = new ArgArray();
         ArgArray metaSubConf = new ArgArray();
         metaSubConf.put("qual", metadataTopic);
         // The topic subscription is added before super.configure() so that the "metadata" sub ID
         // below resolves. An explicit "metadata" sub port takes precedence.
         if (!subPorts.containsKey("metadata"))
         {
            subPorts.put("metadata", metaSubConf);
            configuration.put("FunctionBlock.subPorts", subPorts);
         }
      }
      super.configure(configuration);
      // The sub and pub IDs exist only after super.configure(). notifySubscriber() relies on them
      // to route notifications.
      gettingMessagesSub = getSubIDFromName("gettingMessages");
      metadataSub = getSubIDFromName("metadata");
      measSub = getSubIDFromName("receiveMeasSub");
      resendMeasPub = getPubIDFromName("resendMeasPub");
      if (probeBlock == null)
         probeBlock = (ProbeBlock)ncap.lookupObject("ProbeBlock");  // TODO - deal wwith multiple ProbeBlocks
      if (measInfoBlock == null)
         measInfoBlock = (MeasInfoBlock)ncap.lookupObject("MeasInfoBlock");
   }
}
