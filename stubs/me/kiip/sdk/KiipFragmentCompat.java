// Stand-in for Kiip's support-library fragment: shows each poptart as a toast naming its moment,
// keeping those that arrive before the fragment is resumed in the default queue.
package me.kiip.sdk;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;

public class KiipFragmentCompat extends Fragment {

	private static Queue<Poptart> defaultQueue = new LinkedList<Poptart>();

	public static void setDefaultQueue(Queue<Poptart> queue) {
		defaultQueue = queue;
	}

	/**
	 * A null poptart (no reward) shows nothing.
	 */
	public void showPoptart(Poptart poptart) {
		if (poptart != null) {
			defaultQueue.add(poptart);
		}
		showQueued();
	}

	@Override
	public void onResume() {
		super.onResume();
		showQueued();
	}

	private void showQueued() {
		while (isResumed() && !defaultQueue.isEmpty()) {
			Toast.makeText(getActivity(), "Kiip reward for " + defaultQueue.poll().momentId, Toast.LENGTH_LONG).show();
		}
	}
}
