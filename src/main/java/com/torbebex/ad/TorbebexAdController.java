package com.torbebex.ad;

import java.lang.ref.WeakReference;

/**
 * Reloads an ad view periodically on a background thread, holding while the view is gone or in the
 * background.
 */
public class TorbebexAdController {
	private static final String className = TorbebexAdController.class.getSimpleName();
	private TorbebexAdView adView;
	private boolean isVisible;
	private final RunAd runAd;
	private final Thread runAdThread;

	private final class RunAd implements Runnable {
		private final Object lock = new Object();
		private volatile boolean bHold = false;
		/**
		 * Weak so that the updater thread does not keep a discarded view alive.
		 */
		private final WeakReference<TorbebexAdView> weakReferenceAdview;

		public RunAd(TorbebexAdView adView) {
			this.weakReferenceAdview = new WeakReference<TorbebexAdView>(adView);
		}

		@Override
		public void run() {
			// Each pass loads once the view is shown and sleeps for the refresh interval in
			// seconds (30 gives 30000 ms). It then waits while held.
			do {
				refresh: {
					try {
						TorbebexAdView adView;
						// wait until we can see the ad; hold if it is gone or in the background
						do {
							adView = this.weakReferenceAdview.get();
							if (adView == null || !adView.isInForeground()) {
								bHold = true;
								break refresh;
							}
						} while (!adView.isShown());

						if (!bHold) {
							adView.loadAd();
						}

						// wait for interval
						Thread.sleep(adView.getRefreshInterval() * 1000);
					} catch (Exception e) {
						// An interrupt during the sleep lands here and ends the thread for good.
						return;
					}
				}

				synchronized (lock) {
					while (bHold) {
						try {
							lock.wait();
						} catch (InterruptedException e1) {
							// we've been interrupted, cancel and bail out
							return;
						}
					}
				}
				// the only way to get out of the loop is if we're
				// interrupted
			} while (!Thread.interrupted());
		}

		public void hold() {
			synchronized (lock) {
				bHold = true;
			}
		}

		public void push() {
			synchronized (lock) {
				bHold = false;
				lock.notifyAll();
			}
		}

	}

	public TorbebexAdController(TorbebexAdView adView) {
		this.adView = adView;

		runAd = new RunAd(adView);
		// Created but not started. The first viewAd(true) starts it, and a Thread runs only once,
		// so refreshing cannot resume after closeAd.
		runAdThread = new Thread(runAd, "TpmnAdViewUpdater");
	}

	public void closeAd() {
		if (runAdThread != null && runAdThread.isAlive()) {
			runAdThread.interrupt();
		}

		//cancel the update
		viewAd(false);

		//gc the adview
		adView = null;
	}

	public void viewAd(boolean isVisible) {
		this.isVisible = isVisible;

		if (isVisible) {
			if (adView != null && adView.isInForeground() && runAdThread != null) {
				// A held thread is woken by push. Otherwise the thread is started if it is not yet
				// alive.
				if (runAd.bHold) {
					runAd.push();
				} else {
					// start the updater thread if it isn't running; failures are ignored
					try {
						if (!runAdThread.isAlive()) {
							runAdThread.start();
						}
					} catch (Exception e) {
					}
				}
			}
		} else {
			if (runAd != null) {
				runAd.hold();
			}
		}
	}
}
