/*
 * Stand-in for the AWS Mobile SDK's Kinesis recorder (its kinesis part is not served; the core
 * part is the real one). It saves each record as one line of the file named after its stream in
 * the recorder's directory. Submitting needs the Kinesis service, which this machine has no
 * network to reach: it fails and keeps the records.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KinesisRecorder {

    private final File mDirectory;
    private final Regions mRegion;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        mDirectory = directory;
        mRegion = region;
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        try (FileOutputStream out = new FileOutputStream(new File(mDirectory, streamName), true)) {
            out.write(data);
            out.write('\n');
        } catch (IOException e) {
            throw new AmazonClientException("Failed to save record", e);
        }
    }

    public synchronized void submitAllRecords() {
        // Always throws, even when no record was saved, where the real recorder sends the saved
        // records.
        throw new AmazonClientException("Unable to reach Kinesis in " + mRegion.getName() + ": no network");
    }
}
