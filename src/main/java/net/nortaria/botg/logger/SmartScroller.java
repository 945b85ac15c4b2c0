package net.nortaria.botg.logger;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Keeps a scroll pane scrolled to its end while new lines are added, unless the user has scrolled
 * away from the end.
 */
public class SmartScroller implements AdjustmentListener {

	private int previousMaximum = -1;
	private boolean atEnd = true;

	public SmartScroller(JScrollPane scrollPane) {
		scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		BoundedRangeModel model = ((JScrollBar) e.getAdjustable()).getModel();
		// Scrolls only when the content size changed, so the user's own scrolling is never
		// overridden here.
		if (model.getMaximum() != previousMaximum) {
			previousMaximum = model.getMaximum();
			if (atEnd) {
				// The last position is maximum minus extent, e.g. maximum 500 and extent 100 give
				// value 400.
				model.setValue(model.getMaximum() - model.getExtent());
			}
		}
		// Recomputed on every event, so scrolling back to the end resumes the following.
		atEnd = model.getValue() + model.getExtent() >= model.getMaximum();
	}
}
