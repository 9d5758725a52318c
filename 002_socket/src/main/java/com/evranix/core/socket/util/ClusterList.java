/*
 * Loads server addresses from a text file, one per line, into a list that callers read through
 * getClusterList.
 */
package com.evranix.core.socket.util;

import com.google.common.io.Closer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ClusterList {

    private List<ServerAddress> clusterList = new ArrayList<>();

    /**
     * Returns 0 on success, -1 for a null filename and -2 for any read or parse failure. Entries
     * read before a failure stay in the list. Each call appends to the list, so calling it twice
     * adds duplicates unless release runs first.
     */
    public int setup(String filename) {

        int result = 0;

        if (filename == null) {
            result = -1;
        } else {

            Closer closer = Closer.create();

            try {

                InputStream in = closer.register(new FileInputStream(filename));
                DataInputStream dis = closer.register(new DataInputStream(in));
                BufferedReader br = closer.register(new BufferedReader(new InputStreamReader(dis)));

                String strLine;

                while ((strLine = br.readLine()) != null) {

                    String value = null;

                    // Only lines starting with # are skipped. Blank lines are not skipped and
                    // still add an entry.
                    if (strLine.startsWith("#")) {
                        continue;
                    }

                    // Splits at the first space only. "db1 30" gives host "db1" and timeout 30,
                    // but "db1 30 x" fails parseInt and makes setup return -2. A line with no
                    // space sets only the host and keeps the default timeout of 0.
                    String[] fields = strLine.split(" ", 2);

                    ServerAddress cluster = new ServerAddress();

                    for (int i = 0; i < fields.length; i++) {

                        value = fields[i];

                        switch (i) {
                            case 0:
                                cluster.setHost(value);
                                break;
                            case 1:
                                cluster.setTimeout(Integer.parseInt(value));
                                break;
                            default:
                                break;
                        }
                    } // for

                    clusterList.add(cluster);

                } // while

            } catch (Exception e) {
                result = -2;
            } finally {
                try {
                    // Closing the Closer closes all three registered streams. Errors from close
                    // are swallowed so they cannot change the result.
                    closer.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public void release() {
        clusterList.clear();
    }

    public List<ServerAddress> getClusterList() {
        // Returns the live list rather than a copy, so changes made by the caller show up here.
        return this.clusterList;
    }

    public void setClusterList(List<ServerAddress> clusterList) {
        this.clusterList = clusterList;
    }
}
