package com.pelvotra.smartride.listeners;

/**
 * Generalise listener's action on screen touch.
 */
public interface LayoutTouchActor {

    /**
     * Define region with sent coordinates and return it id.
     * @param x region coordinate sent (x in pixels)
     * @param y region coordinate sent (y in pixels)
     * @return region id or null if no region found
     */
    public String getRegionName(int x, int y);

    /**
     * Set subscribed action for specified region.
     * @param regName
     */
    public void actTouch(String regName);

    /**
     * Set subscribed action for releasing specified region.
     * @param regName
     */
    public void actUnTouch(String regName);

    /**
     * Assures that all all pressed buttons will released.
     */
    public void releaseAllPressedButtons();

    /**
     * Called when this actor chosen.
     * No strong contract.
     */
    public void activate();
}
