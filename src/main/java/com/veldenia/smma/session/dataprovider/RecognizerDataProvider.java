/*
 * The contract between a capture source and the session that consumes it. Listeners register
 * first, and start and stop then drive the provider's life, with each step confirmed through the
 * listener callbacks.
 */
package com.veldenia.smma.session.dataprovider;

/**
 * A source of recognition data: camera frames (mode 2) or microphone audio (mode 1). After
 * start() it reports onDataProviderReady, then delivers data; after stop() it reports
 * onDataProviderReleased.
 */
public interface RecognizerDataProvider {

    /**
     * Passed to onDataProviderErrored to say why a provider could not deliver, either not present
     * or failed while in use.
     */
    enum DataProviderError {
        UNAVAILABLE,
        FAILED
    }

    interface RecognitionDataListener {
        void onRecognitionData(byte[] data, int dataProviderType);

        void onDataProviderReady(RecognizerDataProvider dataProvider);

        void onDataProviderReleased(RecognizerDataProvider dataProvider);

        void onDataProviderErrored(RecognizerDataProvider dataProvider, DataProviderError error);
    }

    void start();

    void stop();

    /** 1 voice, 2 face. */
    int getMode();

    void addDataListener(RecognitionDataListener listener);

    void removeDataListener(RecognitionDataListener listener);
}
