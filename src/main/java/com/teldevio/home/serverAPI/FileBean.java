package com.teldevio.home.serverAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File Bean class.
 */
public class FileBean {
    private File mFile;
    private String mParamName;
    private String mFileName;
    private String mMime;

    /**
     * Instantiates a new File bean.
     *
     * @param file      the file
     * @param mime      the mime
     * @param paramName the param name
     */
    public FileBean(File file, String mime, String paramName) {
        this.mFile = file;
        this.mMime = mime;
        this.mParamName = paramName;
        // file must not be null, since its name is read here. The name is taken only once, and
        // setFile does not change it, so call setFileName too when swapping files.
        this.mFileName = mFile.getName();
    }

    /**
     * Gets value.
     *
     * @return the value
     */
    public byte[] getValue(){
        // Reads the whole file into memory in 1000-byte chunks, and does so again on every call.
        // Returns null when the file is missing or a read fails. An empty file gives an empty
        // array.
        byte[] value = null;
        try {
            FileInputStream fis = new FileInputStream(mFile);
            ByteArrayOutputStream buff = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            try {
                while ((n = fis.read(b)) != -1) {
                    buff.write(b, 0, n);
                }
            } finally {
                fis.close();
            }
            buff.close();
            value = buff.toByteArray();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return value;
    }

    /**
     * Gets param name.
     *
     * @return the param name
     */
    public String getParamName(){
        return mParamName;
    }

    /**
     * Sets param name.
     *
     * @param name the name
     */
    public void setParamName(String name){
        this.mParamName = name;
    }

    /**
     * Gets file name.
     *
     * @return the file name
     */
    public String getFileName(){
        return mFileName;
    }

    /**
     * Sets file name.
     *
     * @param name the name
     */
    public void setFileName(String name){
        this.mFileName = name;
    }

    /**
     * Gets mime.
     *
     * @return the mime
     */
    public String getMime(){
        return mMime;
    }

    /**
     * Sets mime.
     *
     * @param mime the mime
     */
    public void setMime(String mime){
        this.mMime = mime;
    }

    /**
     * Sets file.
     *
     * @param file the file
     */
    public void setFile(File file){
        this.mFile = file;
    }
}
