/*
 * Read-only view of an ad order: id, title, abstract, icon and resource URL, creative size,
 * sequence, stream layout flags and the vid to play.
 */
package com.tencent.tads.main;

public interface ITadOrder 
{
    public String getOid();
    public String getTitle();
    public String getAbstractStr();
    public String getIcon();
    public int getFodderHeight();
    public int getFodderWidth();
    public String getResourceUrl0();
    
    public int getSeq();
    public  boolean isStreamVideo();
    public  boolean isStreamLarge();
    public  boolean isStreamSmall();
    /**
     * Get the vid of this order.
     */
    public String getPlayVid();
}
