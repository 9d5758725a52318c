/*
 * Checks ClusterList.setup on a file of host lines with an optional timeout, with "#" lines
 * skipped. It also checks the return codes for a missing path and a null name, and that release
 * empties the list.
 */
package com.evranix.core.socket.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setup() throws Exception {
        File file = folder.newFile("cluster");
        Files.writeString(file.toPath(), "# cluster\n127.0.0.1 30\n127.0.0.2\n");
        ClusterList cl = new ClusterList();
        assertEquals(0, cl.setup(file.getPath()));
        List<ServerAddress> list = cl.getClusterList();
        assertEquals(2, list.size());
        assertEquals("127.0.0.1", list.get(0).getHost());
        assertEquals(30, list.get(0).getTimeout());
        assertEquals("127.0.0.2", list.get(1).getHost());
        // A line with no timeout gives a timeout of 0.
        assertEquals(0, list.get(1).getTimeout());

        // A path with no file gives -2 and a null name gives -1, while a good file gives 0.
        assertEquals(-2, cl.setup(new File(folder.getRoot(), "missing").getPath()));
        assertEquals(-1, cl.setup(null));
        cl.release();
        assertEquals(0, cl.getClusterList().size());
    }
}
