package com.cyrelor.base.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public interface BundleSource {

    /**
     * Opens the index file for the specified path.
     *
     * @param path the path to the bundle
     * @return the index file
     */
    InputStream openIndex(final String path) throws IOException;

    /**
     * Returns the load status of the bundle at the specified path or null if the bundle does not exist.
     *
     * @param path the path to the bundle
     * @return the bundle load status
     * @see LoadStatus
     */
    LoadStatus getStatus(final String path);

    /**
     * Opens the specified resource for the bundle at the specified path.
     *
     * @param path the path to the bundle
     * @param name the resource name
     * @return the specified resource
     * @throws IOException if the resource cannot be opened
     */
    InputStream openFile(final String path, final String name) throws IOException;

    /**
     * Observable boolean value that notifies its observers when it changes.
     */
    final class Flag extends Observable {

        /**
         * Shared by every completed status, so its value must stay true.
         */
        public static final Flag TRUE_FLAG = new Flag(true);

        private boolean value;

        Flag(final boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }

        void setValue(final boolean value) {
            // Observers are notified only on an actual change, so repeating the current value does
            // nothing.
            if (this.value != value) {
                this.value = value;
                setChanged();
                notifyObservers();
            }
        }

    }

    /**
     * Observable load state of a bundle: phase, progress, loaded state and named flags.
     */
    final class LoadStatus extends Observable {

        /**
         * Shared status for bundles that are already fully available: progress 1.0, loaded, phase
         * COMPLETE.
         */
        public static final LoadStatus COMPLETE = new LoadStatus(1.0f, true, LoadPhase.COMPLETE);

        public enum LoadPhase {
            INITIAL,
            STARTED,
            WORK,
            SCRIPT,
            PAGES,
            ASSETS,
            CANCELED,
            ERROR,
            COMPLETE
        }

        private final HashMap<String, Flag> flags = new HashMap<>();

        private float progress;
        private LoadPhase phase;
        private boolean loaded;

        LoadStatus(final float progress, final boolean loaded) {
            this.phase = LoadPhase.INITIAL;
            this.progress = progress;
            this.loaded = loaded;
        }

        private LoadStatus(final float progress, final boolean loaded, final LoadPhase phase) {
            this.phase = phase;
            this.progress = progress;
            this.loaded = loaded;
        }

        /**
         * On a completed status the observer gets one immediate update with TRUE_FLAG and is not
         * registered.
         */
        public synchronized void observe(final String flag, final Observer observer) {
            if (observer == null) {
                return;
            }
            if (phase == LoadPhase.COMPLETE) {
                observer.update(Flag.TRUE_FLAG, Flag.TRUE_FLAG);
                return;
            }
            // Unknown flag names are ignored: the observer is neither called nor registered.
            final Flag obs = flags.get(flag);
            if (obs == null) {
                return;
            }
            // The current value is delivered before registering, so a flag set earlier is not
            // missed.
            observer.update(obs, obs);
            obs.addObserver(observer);
        }

        public float getProgress() {
            return progress;
        }

        public LoadPhase getPhase() {
            return phase;
        }

        public boolean isFlagSet(final String key) {
            final Flag flag = flags.get(key);
            // Once the phase is COMPLETE every key counts as set, even one never registered.
            return phase == LoadPhase.COMPLETE || flag != null && flag.getValue();
        }

        public boolean isLoaded() {
            return loaded;
        }

        void fail(final Throwable error) {
            setPhase(LoadPhase.ERROR);
        }

        /**
         * The flag must already exist through registerFlags; an unknown name throws
         * NullPointerException.
         */
        synchronized void setFlag(final String flag, final boolean set) {
            flags.get(flag).setValue(set);
        }

        synchronized void registerFlags(final Set<String> flags) {
            for (final String flag : flags) {
                // A flag that already exists keeps its Flag object and observers; repeated names
                // are skipped.
                if (!this.flags.containsKey(flag)) {
                    this.flags.put(flag, new Flag(false));
                }
            }
        }

        void setProgress(final float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                setChanged();
            }
        }

        void setLoaded(final boolean loaded) {
            if (this.loaded != loaded) {
                this.loaded = loaded;
                setChanged();
            }
        }

        void setPhase(final LoadPhase phase) {
            if (this.phase != phase) {
                this.phase = phase;
                setChanged();
            }
        }

    }
}
