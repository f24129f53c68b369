/*
 * Callback through which ListBottomDialog reports the chosen folder and flow ids.
 */
package com.syvonex.engage.view.incident;

import java.util.UUID;

public interface StartActivityListener {
	void startNewActivity(UUID folderId, UUID flowId);
}
