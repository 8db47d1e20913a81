package com.sybenia.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LogClient calls System.exit, so each test runs its main in a child JVM from the built classes.
 */
public class LogClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File tmpRoot;
    private String out;
    private String err;

    /**
     * Runs LogClient.main with its own java.io.tmpdir and returns the exit status.
     */
    private int run(String osName, String... args) throws Exception {
        tmpRoot = folder.newFolder("tmp");
        File classes = new File(LogClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.io.tmpdir=" + tmpRoot);
        command.add("-Dfile.encoding=UTF-8");
        if(osName != null){
            command.add("-Dos.name=" + osName);
        }
        command.addAll(Arrays.asList("-cp", classes.getPath(), LogClient.class.getName()));
        command.addAll(Arrays.asList(args));
        File outFile = folder.newFile("out");
        File errFile = folder.newFile("err");
        int status = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile).start().waitFor();
        out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        return status;
    }

    @Test
    public void startIsRefusedAtTheDongle() throws Exception {
        assertEquals(255, run(null));
        assertEquals("创建Key失败,系统即将退出!\n", err);
        assertEquals("exit\n", out);
        File[] extracted = tmpRoot.listFiles();
        assertEquals(1, extracted.length);
        assertTrue(extracted[0].getName().startsWith("jni"));
        assertArrayEquals(new String[]{"libmlmx.so"}, extracted[0].list());
    }

    @Test
    public void argumentPrintsTheTemporaryRoot() throws Exception {
        assertEquals(255, run(null, "tmp"));
        assertEquals(tmpRoot + "\nexit\n", out);
        assertEquals("创建Key失败,系统即将退出!\n", err);
    }

    @Test
    public void unsupportedOsExits() throws Exception {
        assertEquals(255, run("SunOS"));
        assertEquals("系统不支持当前组件", err);
        assertEquals("exit\n", out);
        assertEquals(0, tmpRoot.list().length);
    }
}
