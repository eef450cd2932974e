package com.tencent.qqlive.mediaplayer.ui.factory;

/**
 * The player's controller UI, as built by UIFactory.createController.
 */
public interface MediaController {
}
