import android.app.Activity;
import android.test.ActivityInstrumentationTestCase2;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import com.robotium.solo.By;
import com.robotium.solo.Solo;

/**
 * Template of the generated Robotium tests: set LAUNCHER_ACTIVITY to the app's launcher activity.
 * ObtaNex adds one method testCaseNNN() per generated test case.
 */
@SuppressWarnings("rawtypes")
public class TestCase extends ActivityInstrumentationTestCase2 {

	private static final String LAUNCHER_ACTIVITY = "com.example.MainActivity";

	private Solo solo;

	@SuppressWarnings("unchecked")
	public TestCase() throws ClassNotFoundException {
		super(Class.forName(LAUNCHER_ACTIVITY));
	}

	@Override
	public void setUp() throws Exception {
		solo = new Solo(getInstrumentation(), getActivity());
	}

	@Override
	public void tearDown() throws Exception {
		solo.finishOpenedActivities();
	}

	/** Clicks at a point given as fractions of the screen width and height. */
	private void clickOnRate(double x, double y) {
		View root = solo.getCurrentActivity().getWindow().getDecorView();
		solo.clickOnScreen((float) (root.getWidth() * x), (float) (root.getHeight() * y));
	}

	/** Drags across a view (or the screen when view is null) from start to end, as fractions. */
	private void scrollorswipe(View view, int side, double start, double end) {
		View target = view != null ? view : solo.getCurrentActivity().getWindow().getDecorView();
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		float w = target.getWidth(), h = target.getHeight();
		if (side == Solo.LEFT || side == Solo.RIGHT) {
			float y = at[1] + h / 2;
			solo.drag(at[0] + (float) (w * start), at[0] + (float) (w * end), y, y, 20);
		} else {
			float x = at[0] + w / 2;
			solo.drag(x, x, at[1] + (float) (h * start), at[1] + (float) (h * end), 20);
		}
	}

	/** Swipes a view to the left and back to the right. */
	private void swipeRound(View view) {
		scroll(view, Solo.LEFT);
		scroll(view, Solo.RIGHT);
	}

	private void scroll(View view, int side) {
		scrollorswipe(view, side, side == Solo.LEFT ? 0.9 : 0.1, side == Solo.LEFT ? 0.1 : 0.9);
	}
}
