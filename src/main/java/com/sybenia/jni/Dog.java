/*
 * Keeps one lazily created instance for calling the two native boolean methods, which are bound by
 * the libraries LogClient loads.
 */
package com.sybenia.jni;

/**
 * 调用加密锁
 */
class Dog {
    
    private Dog(){}
    private static Dog instance = null;
    /**
     * 获取单实例
     * @return
     */
    public static Dog getInstance(){
        // Returns early once created, skipping the lock.
        if(instance != null) return instance;
        synchronized (Dog.class) {
            if(instance == null){
                instance = new Dog();
            }
        }
        return instance;
    }
    
    /**
     * 创建序列号
     * @return
     */
    native boolean CreateKey();
    
    /**
     * 检测是否有效
     * @return
     */
    native boolean ValidLicense();
    
}
