/*
 * Carries a local media file between activities. MainActivity fills it while scanning storage, it
 * travels as a Parcelable "model" extra, and its id and position match the columns of
 * ContinueWatchingDatabase. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order, since parcels carry no field names.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A local video or audio file ("type_video" / "type_audio"), handed to the player as the "model"
 * extra.
 */
public class FileModel implements Parcelable {
    private String id;
    private String title;
    private String path;
    /**
     * Parcelled as its path only, so it arrives as a new File object for the same path.
     */
    private File file;
    private String type;
    private String folderName;
    /**
     * Playback position in ms, 0 for a fresh file.
     */
    private long position;

    public FileModel() {}

    /**
     * Reads in the order writeToParcel writes: id, title, path, file path, type, folder name,
     * position.
     */
    protected FileModel(Parcel in) {
        id = in.readString();
        title = in.readString();
        path = in.readString();
        String filePath = in.readString();
        // A null path stands for no File, mirroring the null written for it.
        file = filePath == null ? null : new File(filePath);
        type = in.readString();
        folderName = in.readString();
        position = in.readLong();
    }

    public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(path);
        // Writes null when there is no File, so the reader can restore null rather than a File
        // with an empty path.
        dest.writeString(file == null ? null : file.getPath());
        dest.writeString(type);
        dest.writeString(folderName);
        dest.writeLong(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
