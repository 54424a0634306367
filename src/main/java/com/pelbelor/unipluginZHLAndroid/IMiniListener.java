/*
 * Callbacks MiniWindow fires on its close and enlarge buttons.
 */
package com.pelbelor.unipluginZHLAndroid;

public interface IMiniListener {

    void clickToClose();

    void clickToLarge();
}
