package com.cyrelor.base.bundle;

import com.cyrelor.base.scene.Scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public interface BundleInfo {

    Throwable getError();

    HashMap<String, String> getParentLinks();

    String getLastPage();

    boolean isReady();

    HashMap<String, Scene> getPages();

    HashMap<String, String> getNextLinks();

    String getTitle();

    HashMap<String, LoadWatcher> getChildren();

    ArrayList<String> getOrder();

    String getFirstPage();


    /**
     * Observable done and failed state of a named entry; takes its failed state from an observed BundleSource.Flag.
     */
    final class LoadWatcher extends Observable implements Observer {

        /**
         * Both fields are fixed at construction; params is kept as given.
         */
        public final String name;
        public final HashMap<String, String> params;

        private boolean done;
        private boolean failed;

        public LoadWatcher(final String name, final HashMap<String, String> params) {
            done = false;
            failed = false;
            this.name = name;
            this.params = params;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Observers are notified only when the failed state actually changes.
         */
        public void setFailed(final boolean failed) {
            if (this.failed != failed) {
                this.failed = failed;
                setChanged();
                notifyObservers();
            }
        }

        /**
         * Observers are notified only when the done state actually changes.
         */
        public void setDone(final boolean done) {
            if (this.done != done) {
                this.done = done;
                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void update(final Observable observable, final Object data) {
            // Copies the flag's value into failed, then stops watching it. Through
            // LoadStatus.observe, the first call comes before addObserver, so that removal does
            // nothing and the watcher stays registered until the flag next changes.
            if (observable instanceof BundleSource.Flag) {
                setFailed(((BundleSource.Flag) observable).getValue());
                observable.deleteObserver(this);
            }
        }
    }

}
