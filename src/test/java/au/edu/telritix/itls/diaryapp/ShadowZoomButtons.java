/*
 * A Robolectric shadow for ZoomButtonsController whose three setters are empty. The map view's
 * zoom-control calls therefore change nothing and throw nothing during map tests.
 */
package au.edu.telritix.itls.diaryapp;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's shadow skips ZoomButtonsController's constructor, so MapView's zoom calls fail
 * on its null fields; these do nothing instead. A gap of the host, not of the app.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
