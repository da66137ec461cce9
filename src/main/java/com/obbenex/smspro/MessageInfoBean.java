/*
 * Carries one message's provider columns between screens as plain getters and setters, with no
 * checks or defaults. Every column is held as a String, including the dates and the type, read,
 * seen and status codes; only the row id is a long. Utility turns the type, read, seen and status
 * strings into words, so these fields must keep the provider's own code values.
 */
package com.obbenex.smspro;

import java.io.Serializable;

/**
 * One SMS as the screens pass it around; name holds the address. Serializable, since it travels
 * as an intent extra.
 */
public class MessageInfoBean implements Serializable {

    private String name;
    private String person;
    private String message;
    /**
     * Holds the provider's type code as text, such as "2", which Utility.getMessageType turns into
     * "Sent"; any string outside "1" to "6" becomes "".
     */
    private String type;
    private String date;
    private String dateSent;
    /**
     * A primitive, so it reads 0 until setId is called, while the String fields read null.
     */
    private long id;
    private String threadID;
    private String serviceCenter;
    private String seen;
    private String read;
    private String creator;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateSent() {
        return dateSent;
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
