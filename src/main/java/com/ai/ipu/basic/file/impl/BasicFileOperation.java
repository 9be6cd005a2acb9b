package com.ai.ipu.basic.file.impl;

import java.io.File;

/**
 * 基础文件操作
 * 
 * FileRecursion hands each file that fileFliter accepts to fileDo, and enters each directory that
 * dirFliter accepts.
 */
public abstract class BasicFileOperation {
    /**
     * 文件操作
     * 
     * @param file
     *            文件
     * @throws Exception
     *             操作异常
     */
    public abstract void fileDo(File file) throws Exception;

    /**
     * 文件过滤
     * 
     * @param dir
     *            所在文件夹
     * @param name
     *            文件名
     * @return true处理，false过滤
     */
    public boolean fileFliter(File dir, String name) {
        // By default every file is accepted. Override this to narrow the set.
        return true;
    }

    /**
     * 文件夹过滤
     * 
     * @param dir
     *            所在文件夹
     * @param name
     *            文件夹名
     * @return true进入，false过滤
     */
    public boolean dirFliter(File dir, String name) {
        // By default every directory is entered, the starting one included, so the whole tree is
        // walked.
        return true;
    }
}
