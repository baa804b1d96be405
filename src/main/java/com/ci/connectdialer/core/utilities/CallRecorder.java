/*
 * Records both sides of a call and saves them as one mixed WAV file. During a call,
 * queueIncomingAudio queues received samples. Each outgoing frame passed to onOutgoingAudio then
 * pulls an equal-length frame from that queue, so both sides are appended to private PCM files in
 * step. finishRecording later runs on a background thread: it converts both PCM files to WAV,
 * mixes them with peak normalization into a dated file under the chosen storage root, and deletes
 * the intermediate files. Recording only happens while enabled is true and the call is established
 * or ringing.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.signal.CallState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CallRecorder {
    private static CallRecorder instance = null;
    public boolean enabled = false;
    private String storageDir;

    /**
     * Selects the storage root used by createRecordingFile: 0 for the external storage root, 1 for
     * the parent of the public Downloads folder.
     */
    public int storageMode = 0;

    private String incomingPcmName = "incoming.pcm";
    private String outgoingPcmName = "outgoing.pcm";
    private String incomingWavName = "incoming.wav";
    private String outgoingWavName = "outgoing.wav";
    private String callPrefix = "";

    /**
     * Received samples wait here, boxed one by one, until onOutgoingAudio drains them in
     * frame-sized chunks; finishRecording clears whatever is left.
     */
    private BlockingQueue<Short> incomingSamples = new LinkedBlockingQueue<>();

    private boolean recordingSaved = false;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static CallRecorder getInstance() {
        if (instance == null)
            instance = new CallRecorder();
        return instance;
    }

    /**
     * Appends the frame as bytes to a file in the app's private files directory; with a null
     * context nothing is written.
     */
    private void saveSamples(Context context, short[] samples, String fileName) {
        try {
            if (context != null) {
                FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_APPEND);
                try {
                    outputStream.write(shortsToBytes(samples));
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            Log.e("saveVoiceData", e.toString());
        } catch (OutOfMemoryError e) {
            showToast(context, "Not enough memory space to record the call");
            setEnabled(false);
        }
    }

    // The audio and save threads have no Looper, so their toasts are shown on the main thread.
    private static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // WAV header for 16-bit mono PCM at 8 kHz
    private void writeWavHeader(DataOutputStream stream, int totalAudioLen) throws IOException {
        int sampleRate = 8000;
        int channels = 1;
        // 16 bits * 8000 samples * 1 channel / 8 gives 16000 bytes per second.
        int byteRate = 16 * sampleRate * channels / 8;
        short align = 2;

        writeAscii(stream, "RIFF");
        // The RIFF size counts everything after its own 8-byte preamble: the 44-byte header minus
        // 8 is 36, plus the audio bytes.
        writeInt(stream, totalAudioLen + 36);
        writeAscii(stream, "WAVE");
        writeAscii(stream, "fmt ");
        writeInt(stream, 16);
        writeShort(stream, (short) 1);
        writeShort(stream, (short) channels);
        writeInt(stream, sampleRate);
        writeInt(stream, byteRate);
        writeShort(stream, align);
        writeShort(stream, (short) 16);
        writeAscii(stream, "data");
        writeInt(stream, totalAudioLen);
    }

    /**
     * Writes one byte per character, keeping only the low 8 bits of each char.
     */
    private void writeAscii(DataOutputStream stream, String aString) throws IOException {
        for (int i = 0; i < aString.length(); i++) {
            stream.write((byte) aString.charAt(i));
        }
    }

    /**
     * Writes little-endian, because DataOutputStream.write(int) keeps only the low 8 bits: 0x1234
     * is written as 34 then 12.
     */
    private void writeShort(DataOutputStream stream, short aShort) throws IOException {
        stream.write(aShort >> 0);
        stream.write(aShort >> 8);
    }

    /**
     * Reads the whole PCM file into memory and writes a header sized to its byte count, followed
     * by the samples.
     */
    private void writeWavFile(File rawFile, File waveFile) throws IOException {

        byte[] rawData = readBytes(rawFile);
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));
            writeWavHeader(output, rawData.length);
            // The PCM file holds big-endian samples from shortsToBytes; reading them as
            // little-endian and writing big-endian again swaps each pair, so 12 34 becomes 34 12
            // and the WAV data ends up little-endian.
            output.write(shortsToBytes(bytesToShorts(rawData)));
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Both WAV files are read whole, including their 22-short headers, and the mix is written with
     * the longer file's header, whose length fields match the mixed length.
     */
    private void mixFiles(File receivedAudio, File sentAudio, File mixedAudio) {
        Log.e("mixing", "mixing started");
        short[] shortsReceived = readShorts(receivedAudio);
        short[] shortsSent = readShorts(sentAudio);
        Log.e("mixing", "got short array");
        // The shorter array is passed first so mixSamples can index both arrays up to its length
        // and overwrite the longer one.
        short[] mixed = shortsReceived.length < shortsSent.length ? mixSamples(shortsReceived, shortsSent) : mixSamples(shortsSent, shortsReceived);
        Log.e("mixing", "mixed audio data");
        writeShortsToFile(mixed, mixedAudio);
        Log.e("mixing", "file written");

    }

    private void writeShortsToFile(short[] shorts, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(shorts.length * 2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The short view has its own position, so the byte buffer's position stays at 0 and
            // the channel writes all the bytes.
            byteBuffer.asShortBuffer().put(shorts);
            FileChannel fc = fos.getChannel();
            fc.write(byteBuffer);
            fc.close();
        } catch (Exception e) {
            Log.e("writeToFile", e.toString());
        }
    }

    /**
     * ByteBuffer defaults to big-endian, so each sample is stored high byte first.
     */
    private byte[] shortsToBytes(short[] shorts) {
        ByteBuffer bb = ByteBuffer.allocate(shorts.length * 2);
        for (short s : shorts) {
            bb.putShort(s);
        }
        return bb.array();
    }

    /**
     * An odd trailing byte is dropped by the division by 2.
     */
    private short[] bytesToShorts(byte[] rawData) {
        short[] bytes = new short[rawData.length / 2];
        ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bytes);
        return bytes;
    }

    // Sample 22 onward skips the WAV header; the mix is written into the longer array
    private short[] mixSamples(short[] shortsOne, short[] shortsTwo) {
        try {
            // The first pass finds the largest absolute sum of the two sides, which becomes the
            // scale for the second pass.
            float maxAmplitude = 0; //Init scaler to smallest possible value
            for (int i = 22; i < shortsOne.length; i++) {
                if (Math.abs(shortsOne[i] + shortsTwo[i]) > maxAmplitude) {
                    maxAmplitude = Math.abs(shortsOne[i] + shortsTwo[i]);

                }
            }

            for (int i = 22; i < shortsOne.length; i++) {
                float normalized = shortsOne[i] + shortsTwo[i];
                // Scales so the loudest summed sample hits Short.MAX_VALUE; with a peak of 20000,
                // a sum of 10000 becomes round(16383.5) = 16384.
                int sample = Math.round((normalized * Short.MAX_VALUE / maxAmplitude));
                if (sample > Short.MAX_VALUE) {
                    sample = Short.MAX_VALUE;
                }
                if (sample < Short.MIN_VALUE) {
                    sample = Short.MIN_VALUE;
                }
                shortsTwo[i] = (short) sample;
            }
        } catch (Exception e) {
            Log.e("mixWaveAudioData", e.toString());
        }
        return shortsTwo;
    }

    /**
     * Little-endian like writeShort: 0x12345678 is written as 78 56 34 12.
     */
    private void writeInt(DataOutputStream stream, int i) throws IOException {
        stream.write(i >> 0);
        stream.write(i >> 8);
        stream.write(i >> 16);
        stream.write(i >> 24);
    }

    private byte[] readBytes(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(file));
            input.read(data);
            input.close();
        } catch (Exception e) {
            // the caller keeps the raw file rather than save a silent recording
            Log.e("rawToWave", e.toString());
            throw e;
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return data;
    }

    /**
     * Builds root + app label + "/" + today's date as folders, creating each folder one level at a
     * time, and returns null when the storage root does not exist.
     */
    private File createRecordingFile(Context context) {
        String root = resolveStorageDir(context, storageMode);
        if (root == null)
            return null;
        String appDirPath = root + PhoneUtils.getAppLabel(context);
        File appDir = new File(appDirPath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String format = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        appDir = new File(appDir.getAbsolutePath() + "/" + format);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        format = new SimpleDateFormat("HH-mm-ss").format(new Date());
        // A prefix of "Alex_555" at 14:05:09 gives "Alex_555_14-05-09.wav" inside that day's
        // folder.
        return new File(appDir, callPrefix + "_" + format + ".wav");
    }

    /**
     * Stores and returns the root path with a trailing slash, or null when that folder is missing;
     * any other mode reuses the value stored by an earlier call.
     */
    public String resolveStorageDir(Context context, int mode){

        if (mode == 0)//external storage root
            storageDir = Environment.getExternalStorageDirectory().toString() + "/";

        else if (mode == 1) {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String dirPath = downloadDir.toString();
            // Cuts after the last slash, so "/a/b/Download" becomes "/a/b/".
            storageDir = dirPath.substring(0, dirPath.lastIndexOf("/") + 1);
        }

        File storageFolder = new File(storageDir);
        if (!storageFolder.exists())
            return null;

        return storageDir;

    }

    /**
     * Flips the flag that queueIncomingAudio and onOutgoingAudio check before recording.
     */
    public void toggleRecording(Context context) {
        this.enabled = !enabled;
    }

    /**
     * Samples are queued only while recording is enabled and the call is established or still
     * ringing.
     */
    public void queueIncomingAudio(Context context, short[] samples) {
        if (enabled && (CallManager.callEstablished || CallManager.currentState == CallState.ERinging))
            for (short sample : samples){
                incomingSamples.add(sample);
            }
    }

    /**
     * Uses at most the first 8 characters of the name: "Alexandra" with "555" gives
     * "Alexandr_555", and an empty name gives just "555".
     */
    public void setCallPrefix(String name, String number) {
        this.callPrefix = name.length() == 0 ? number : name.substring(0, name.length() > 8 ? 8 : name.length()) + "_" + number;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the whole file into a buffer and decodes it as little-endian 16-bit samples; an odd
     * trailing byte is ignored.
     */
    public short[] readShorts(File file) {
        ByteBuffer bb = ByteBuffer.allocate((int) file.length());
        try (FileChannel channel = new FileInputStream(file).getChannel()) {
            bb.order(ByteOrder.LITTLE_ENDIAN);
            channel.read(bb);
            bb.flip();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] byteArray = new byte[bb.remaining()];
        bb.get(byteArray);
        short[] shortArray = new short[byteArray.length / 2];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
        return shortArray;
    }

    /**
     * Does its file work on a thread named "saveRecordedCall", so the caller returns before the
     * recording is saved.
     */
    public void finishRecording(final Context context) {
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                // Clearing first means samples still queued from this call are not carried into
                // the next recording.
                incomingSamples.clear();
                if (context != null) {
                    File incomingAudio, outgoingAudio;
                    try {
                        String path = context.getFilesDir().toString();
                        incomingAudio = new File(path, incomingPcmName);
                        outgoingAudio = new File(path, outgoingPcmName);
                        // Work only goes ahead when both sides were recorded; otherwise the PCM
                        // files are left as they are.
                        if (incomingAudio.exists() && outgoingAudio.exists()) {

                            incomingAudio = new File(path, incomingWavName);
                            outgoingAudio = new File(path, outgoingWavName);
                            writeWavFile(new File(path, incomingPcmName), incomingAudio);
                            writeWavFile(new File(path, outgoingPcmName), outgoingAudio);
                            new File(path, incomingPcmName).delete();
                            new File(path, outgoingPcmName).delete();

                            // The PCM files are already deleted here, so the WAV copies are the
                            // only remaining audio until the mix is written.
                            File mixedFile = createRecordingFile(context);

                            if (mixedFile == null) {
                                showToast(context, "File Error: " + mixedFile);
                            } else {
                                mixFiles(incomingAudio, outgoingAudio, mixedFile);
                            }
                            incomingAudio.delete();
                            outgoingAudio.delete();
                            recordingSaved = true;
                        }
                    } catch (IOException e) {
                        Log.e("saveRecordedCall", e.toString());
                    } catch (OutOfMemoryError e) {
                        Log.e("saveRecordedCall", e.toString());
                        showToast(context, "Not enough memory space to record the call");
                    }
                }
            }
        }, "saveRecordedCall").start();
    }

    /**
     * Acts as the recording clock: each outgoing frame writes one frame for each side, so both PCM
     * files always grow by the same number of samples.
     */
    public void onOutgoingAudio(Context context, short[] audio) {
        if (enabled && (CallManager.callEstablished || CallManager.currentState == CallState.ERinging)) {

            // While the call is only ringing, the caller's own array is zeroed in place, so the
            // outgoing side records silence.
            if (!CallManager.callEstablished) {
                for (int i = 0; i < audio.length; i++)
                    audio[i] = 0;
            }

            // Takes as many queued received samples as the frame holds and fills any shortfall
            // with zeros, so the two sides stay the same length.
            short[] incomingFrame = new short[audio.length];
            int i = 0;
            while (i < audio.length && !incomingSamples.isEmpty()) {
                incomingFrame[i] = incomingSamples.poll();
                i++;
            }
            while (i < audio.length) {
                incomingFrame[i] = 0;
                i++;
            }

            // The received side is written first, then the outgoing side, each appended to its own
            // PCM file.
            saveSamples(context, incomingFrame, incomingPcmName);
            saveSamples(context, audio, outgoingPcmName);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
