/*
 * Checks Tool.isUtf8File on files written to a JUnit temporary folder: Chinese text in UTF-8 and
 * an empty file count as UTF-8, its GBK bytes do not, and so do 4000-byte files built from
 * repeated characters.
 */
package com.valvorio.reader.tsdq.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

public class ToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes content to a new file in the rule's folder, which JUnit deletes after each test, and
     * hands Tool the descriptor of an open stream that closes on return.
     */
    private boolean isUtf8(byte[] content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        try (FileInputStream in = new FileInputStream(file)) {
            return Tool.isUtf8File(in.getFD());
        }
    }

    @Test
    public void isUtf8FileTellsUtf8FromGbk() throws IOException {
        assertTrue(isUtf8("床前明月光".getBytes("UTF-8")));
        assertFalse(isUtf8("床前明月光".getBytes(Charset.forName("GBK"))));
        assertTrue(isUtf8(new byte[0]));

        // over 3000 bytes, the 2000th byte splits a character: a few more bytes finish it
        byte[] split = new byte[4000];
        Arrays.fill(split, (byte) 'a');
        System.arraycopy("月".getBytes("UTF-8"), 0, split, 1999, 3);
        assertTrue(isUtf8(split));
        byte[] gbk = new byte[4000];
        // Each step copies the character's two GBK bytes, so 2000 copies fill all 4000 bytes with
        // no ASCII between them.
        for (int i = 0; i < gbk.length; i += 2) {
            System.arraycopy("月".getBytes(Charset.forName("GBK")), 0, gbk, i, 2);
        }
        assertFalse(isUtf8(gbk));
    }
}
