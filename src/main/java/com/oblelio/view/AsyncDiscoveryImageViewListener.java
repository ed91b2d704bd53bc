package com.oblelio.view;

/**
 * This class will be added to AsyncDiscoveryImageView as a listener.
 * The intention is to use this when multiple images are loading in one custom view
 * and the onImageLoad listener is being consumed by AsyncDiscoveryImageView's internal logic.
 */
interface AsyncDiscoveryImageViewListener {
	/**
	 * Called after a bitmap is set from memory or disk cache, a local Uri or file, or a network
	 * result.
	 */
	void imageLoaded(AsyncDiscoveryImageView asyncDiscoveryImageView);
}
