package com.veldenia.smma.session.dataprovider;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.veldenia.smma.MultiRecognizer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in microphone data provider of the face/voice SDK: it records 16 kHz mono 16-bit audio
 * and hands it on in chunks of a tenth of a second as voice data (mode 1).
 */
public class MicrophoneDataProvider implements RecognizerDataProvider {

    static final int RATE = 16000;
    static final int CHUNK_BYTES = RATE / 10 * 2;

    private final List<RecognitionDataListener> listeners = new CopyOnWriteArrayList<>();
    private volatile AudioRecord recorder;
    private Thread reader;

    @Override
    public void start() {
        try {
            int buffer = Math.max(CHUNK_BYTES * 2, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
            recorder.startRecording();
        } catch (RuntimeException e) {
            for (RecognitionDataListener listener : listeners) {
                listener.onDataProviderErrored(this, DataProviderError.UNAVAILABLE);
            }
            return;
        }
        final AudioRecord source = recorder;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] chunk = new byte[CHUNK_BYTES];
                while (recorder == source) {
                    int read = source.read(chunk, 0, chunk.length);
                    if (read > 0) {
                        for (RecognitionDataListener listener : listeners) {
                            listener.onRecognitionData(Arrays.copyOf(chunk, read), getMode());
                        }
                    }
                }
            }
        }, "MicrophoneDataProvider");
        reader.start();
        for (RecognitionDataListener listener : listeners) {
            listener.onDataProviderReady(this);
        }
    }

    @Override
    public void stop() {
        AudioRecord source = recorder;
        recorder = null;
        if (source != null) {
            source.stop();
            source.release();
        }
        for (RecognitionDataListener listener : listeners) {
            listener.onDataProviderReleased(this);
        }
    }

    @Override
    public int getMode() {
        return MultiRecognizer.VOICE;
    }

    @Override
    public void addDataListener(RecognitionDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDataListener(RecognitionDataListener listener) {
        listeners.remove(listener);
    }
}
