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
     * Observable current and downloaded state of a named entry; takes its downloaded state from an observed BundleSource.Flag.
     */
    final class LoadWatcher extends Observable implements Observer {

        /**
         * Both fields are fixed at construction; params is kept as given.
         */
        public final String name;
        public final HashMap<String, String> params;

        private boolean current;
        private boolean downloaded;

        public LoadWatcher(final String name, final HashMap<String, String> params) {
            current = false;
            downloaded = false;
            this.name = name;
            this.params = params;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public boolean isCurrent() {
            return current;
        }

        /**
         * Observers are notified only when the downloaded state actually changes.
         */
        public void setDownloaded(final boolean downloaded) {
            if (this.downloaded != downloaded) {
                this.downloaded = downloaded;
                setChanged();
                notifyObservers();
            }
        }

        /**
         * Observers are notified only when the current state actually changes.
         */
        public void setCurrent(final boolean current) {
            if (this.current != current) {
                this.current = current;
                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void update(final Observable observable, final Object data) {
            // Copies the flag's value into downloaded, then stops watching it. Through
            // LoadStatus.observe, the first call comes before addObserver, so that removal does
            // nothing and the watcher stays registered until the flag next changes.
            if (observable instanceof BundleSource.Flag) {
                setDownloaded(((BundleSource.Flag) observable).getValue());
                observable.deleteObserver(this);
            }
        }
    }

}
