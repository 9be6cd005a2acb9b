/*
 * Walks a file or directory tree depth-first and lets a BasicFileOperation choose which
 * directories to enter and which files to act on. The public entry splits a path into its parent
 * and its name, so the private walk always calls the filters with a containing directory and an
 * entry name, never a full path.
 */
package com.ai.ipu.basic.file;

import com.ai.ipu.basic.file.impl.BasicFileOperation;

import java.io.File;

/**
 * 文件递归
 * 
 */
public class FileRecursion {
    private BasicFileOperation operation;

    /**
     * 构造函数
     * 
     * @param operation
     *            文件操作器
     */
    public FileRecursion(BasicFileOperation operation) {
        this.operation = operation;
    }

    /**
     * 递归处理路径
     * 
     * @param path
     *            文件或文件夹路径，不存在时跳过
     * @throws Exception
     *             文件操作异常
     */
    public void recursion(String path) throws Exception {
        File file = new File(path);

        if (file.exists()) {
            recursion(file.getParentFile(), file.getName());
        }
    }

    /**
     * 递归处理文件夹下的条目
     * 
     * @param dir
     *            所在文件夹
     * @param name
     *            条目名
     * @throws Exception
     *             文件操作异常
     */
    private void recursion(File dir, String name) throws Exception {
        File file = new File(dir, name);

        if (file.isDirectory()) {
            // A rejected directory is not listed, so its whole subtree is skipped and nothing
            // inside it reaches fileFliter.
            if (operation.dirFliter(dir, name)) {
                for (String child : file.list()) {
                    recursion(file, child);
                }
            }
        } else if (operation.fileFliter(dir, name)) {
            operation.fileDo(file);
        }
    }
}
