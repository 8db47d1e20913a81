/*
 * Extracts the platform's native libraries from the classpath into a new temporary folder, loads
 * them, then asks Dog to CreateKey and keeps a daemon thread calling ValidLicense every 30
 * seconds. getInstance builds the single instance and starts that thread; validate starts a
 * replacement when the thread is no longer running. Any failure along the way, including an
 * unsupported OS, ends the JVM through System.exit.
 */
package com.sybenia.jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 加载本地动态连接库并定期校验License
 */
public class LogClient implements Runnable {
    private Dog dog = null;
    private Thread thread = null;  
    private static LogClient instance = null;  
    /**
     * Maps the type key from detectOsType to semicolon-separated library file names.
     */
    private static final Map<String, String> osLibraries = new HashMap<String, String>();
    
    static {
        /**加载需要动态连接库**/
        osLibraries.put("win","mlmx2.dll;mlmx.dll;msvcp110.dll;msvcp110d.dll;msvcp120.dll;msvcr100.dll;msvcr110.dll;msvcr110d.dll;msvcr120.dll");
        osLibraries.put("linux","libmlmx.so");        
    }

    private LogClient(){
        // For an OS other than Windows or Linux this is null, so the map lookup fails and
        // loadLibraries exits.
        String osType = detectOsType();
        loadLibraries(osType);
        dog = Dog.getInstance(); /**保证单实例**/
        // Native calls work only after loadLibraries has run; otherwise they throw
        // UnsatisfiedLinkError.
        if(dog.CreateKey()){
            thread = new Thread(this);
            thread.setDaemon(true);
        }else{
            System.err.println("创建Key失败,系统即将退出!");
            System.exit(-1);
        }
    }
    
    public static final LogClient getInstance(){
        if(instance == null){
            synchronized("linux") {
                if(instance == null){
                    instance = new LogClient();
                    // The thread exists here, because the constructor exits whenever CreateKey
                    // fails.
                    instance.thread.start();
                }
            }
        }
        return instance;
    }
    
    /**
     * Locks this instance, so native checks run one at a time.
     */
    private final synchronized boolean isLicenseValid(){
        return dog.ValidLicense();
    }
    
    /**
     * 加载对应操作系统动态连接库
     * @param osType 操作系统类型
     */
    private static final void loadLibraries(String osType){
        String osLib = osLibraries.get(osType);
        if(osLib == null){
            System.err.print("系统不支持当前组件");
            System.exit(-1);
        }else{
            // "linux" yields one name, "win" yields nine.
            String[] libs = osLib.split(";");
            ClassLoader loader = LogClient.class.getClassLoader();
            String libraryPath = getLibraryPath(osType);
            String seperator =  System.getProperty("file.separator");
            /**临时文件夹路径,每次创建新的独立文件夹**/
            String targetPath = null;
            try {
                // Each call makes a new uniquely named folder, so earlier copies are never
                // overwritten.
                targetPath = Files.createTempDirectory("jni").toString();
            } catch (IOException e) {
                System.err.println("创建文件夹失败!");
                System.exit(-1);
            }
            int len = libs.length;
            // Walks the list from last to first: for "win", msvcr120.dll loads first and mlmx2.dll
            // last.
            for(int i = len-1;i>-1;i--){
                String lib = libs[i]; /**连接库文件名称**/
                String libPath = targetPath + seperator + lib; /**连接库输出路径**/
                // Resource names always use "/", while libPath uses the OS separator.
                InputStream iStream = loader.getResourceAsStream(libraryPath+"/"+lib); /**读取包内的动态连接库**/
                writeStreamToFile(iStream, libPath);
                System.load(libPath); /**加载动态连接库**/
            }
        }
    }
    
    /**
     * 获取操作系统类型,和自定义的动态连接库相互对应
     * @return
     */
    private static final String detectOsType(){
        String osType = null;
        // For example "Windows 10" becomes "windows 10" and maps to "win".
        String osName = System.getProperty("os.name").toLowerCase(); /**不区分大小写**/
        if(osName.startsWith("windows")){
            osType = "win";
        }else if(osName.startsWith("linux")){
            osType = "linux";
        }
        return osType;
    }
    
    private static final String getLibraryPath(String osType){
        Package pkg = LogClient.class.getPackage(); /**jni包路径**/
        String prefix = pkg.getName().replace('.', '/'); /**转换后的资源路径**/
        // For example, package com.sybenia.jni with "win" gives "com/sybenia/jni/lib/win".
        return prefix+"/lib/"+osType;
    }
    
    private static final void writeStreamToFile(InputStream iStream,String path){
        File file = new File(path);
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            FileOutputStream oStream = new FileOutputStream(file);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = iStream.read(buffer)) > 0) {
                oStream.write(buffer,0,len);
            }
            oStream.flush();
            oStream.close();
        } catch (IOException e) {
            // Any write failure ends the process with code -1.
            e.printStackTrace(); 
            System.exit(-1);
        }
    }
    
    @Override
    public final void run() {
        boolean flag = true;
        // Runs until the process exits: check, then sleep 30000 ms, so a failed license is caught
        // within about 30 seconds.
        while(true){
            flag = isLicenseValid();
            if(!flag){
                System.err.println("License验证失败,系统即将退出!");
                // A failed license exits with code 0, unlike the -1 used for other failures.
                System.exit(0);
            }
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) { 
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }
    
    public final void validate(){
        // Starts a fresh daemon thread on the same Runnable when the checker has ended or been
        // interrupted.
        if(!thread.isAlive() || thread.isInterrupted()){
            synchronized("win") {
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }
     
    public static void main(String[] args) throws InterruptedException {
        // The hook also runs on the System.exit calls above.
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run() {
                System.out.println("exit");
            }
        });
        // Any argument prints the temp root under which the "jni" folders are made.
        if(args.length>0){
            System.out.println(System.getProperty("java.io.tmpdir"));
        }
        LogClient client = getInstance();
        // The checker is a daemon, so the JVM may end once main returns, running the hook.
        client.validate();
    }
}
