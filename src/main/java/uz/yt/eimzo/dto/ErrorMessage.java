package uz.yt.eimzo.dto;

import java.io.Serializable;

/**
 * A failure reduced to the simple class name and message of its exception, so it can travel in a
 * Bundle.
 */
public class ErrorMessage implements Serializable {
    private String className;
    private String message;

    public ErrorMessage(String className, String message) {
        this.className = className;
        this.message = message;
    }

    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }
}
