/*
 * Lets the script side set up crash recovery, read back logged crashes and throw on demand.
 * setUpUniException configures the Recovery library against the current Activity. Its stackTrace
 * hook appends each reported trace to EXCPTION_LOG.txt in the app's internal files directory
 * through writeFileData. readExcptionDataLast reads that same file back and returns its last
 * lines, so the file name literal must match in both places.
 */
package com.milalia.uni_common;

import android.app.Activity;
import android.content.Context;

import com.zxy.recovery.callback.RecoveryCallback;
import com.zxy.recovery.core.Recovery;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UniException extends UniModule {

    /**
     * 捕获异常，看log
     */
    @UniJSMethod()
    public void setUpUniException() {
        // The module's context is cast to Activity to name the main page class, so this must be
        // called from a page hosted in an Activity; any other context makes the cast throw before
        // init runs.
        Recovery.getInstance()
                .debug(true)
                .recoverInBackground(false)
                .recoverStack(true)
                .mainPage(((Activity) mUniSDKInstance.getContext()).getClass())
                .recoverEnabled(true)
                .callback(new RecoveryCallback() {
                    @Override
                    public void stackTrace(String exceptionMessage) {
                        // Only the stack trace text is kept; the cause, exception and throwable
                        // hooks below do nothing.
                        writeFileData(UniException.this.mUniSDKInstance.getContext(), "EXCPTION_LOG.txt", exceptionMessage);
                    }

                    @Override
                    public void cause(String cause) {

                    }

                    @Override
                    public void exception(String exceptionType, String throwClassName, String throwMethodName, int throwLineNumber) {

                    }

                    @Override
                    public void throwable(Throwable throwable) {

                    }
                })
                .silent(false, Recovery.SilentMode.RECOVER_ACTIVITY_STACK)
                .init(mUniSDKInstance.getContext());

    }

    /**
     * 写入到文件
     */
    private void writeFileData(Context context, String filename, String content) {
        // Built from getFilesDir, the same directory that openFileInput reads from in
        // readExcptionDataLast.
        File myFile = new File(context.getFilesDir() + "/" + filename);
        if (!myFile.exists()) {
            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Append mode adds to the file instead of replacing it. A newline is written before
            // each entry, so the file starts with an empty line and every entry starts on its own
            // line.
            FileWriter myFileWriter = new FileWriter(context.getFilesDir() + "/" + filename, true);
            BufferedWriter writer = new BufferedWriter(myFileWriter);

            //换行追加
            try {
                writer.newLine();
                writer.append(content);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the BufferedWriter flushes the buffered text to the file; failures
                    // here and above are only printed.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 读取最后几行崩溃日志
     */
    @UniJSMethod()
    public List<String> readExcptionDataLast(int lines) {
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        String temp;
        List<String> exceptionList = null;

        try {
            // A missing file, meaning nothing has been logged yet, goes to the
            // FileNotFoundException branch and yields an empty list.
            inputStream = UniException.this.mUniSDKInstance.getContext().openFileInput("EXCPTION_LOG.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            exceptionList = new ArrayList<>();
            while ((temp = reader.readLine()) != null) {
                exceptionList.add(temp);
            }
            // Keeps only the tail as a subList view: with 10 lines read and lines = 3 it returns
            // indices 7 to 9, and lines = 0 gives an empty list. A file with no more lines than
            // requested is returned whole.
            if (exceptionList.size() > lines) {
                exceptionList = exceptionList.subList(exceptionList.size() - lines, exceptionList.size());
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            exceptionList = new ArrayList<>();
        } catch (IOException e) {
            e.printStackTrace();
            exceptionList = new ArrayList<>();
        } finally {


            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return exceptionList;
    }


    /**
     * 抛出一个RuntimeException
     */
    @UniJSMethod()
    public void ExceptionThrow(String message) {
        throw new RuntimeException(message);
    }
}
