package net.java.valnelio.jmdi.fblock;

import net.java.valnelio.common.type.ArgArray;

/**
 * What the server knows of the measurements it stores.
 */
public interface ServerDataInterface {

    /**
     * @param url the measurement's URL
     * @return its database id, -1 when unknown
     */
    public long getMeasDbid(String url) throws Exception;

    /**
     * @param mid the measurement's database id
     * @return its URL, null when unknown
     */
    public String getMeasId(long mid) throws Exception;

    /**
     * @param mid the measurement's database id
     * @return its latest metadata, null when there is none
     */
    public ArgArray getMeasMetadata(long mid) throws Exception;
}
