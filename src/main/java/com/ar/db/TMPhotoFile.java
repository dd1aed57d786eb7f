/*
 * Marks cached event photos as complete with a hidden sibling flag file, and finds a photo by id
 * in two folders. setReady creates ".<name>.ok" next to the photo, and delete removes that flag
 * before the photo itself. checkIfEventPhotoExisted accepts a V2 photo only when its flag exists.
 * Otherwise it falls back to the V1 folder, where no flag is needed.
 */
package com.ar.db;

import java.io.File;
import java.io.IOException;

public class TMPhotoFile extends File {

    private static final long serialVersionUID = 1L;
    
    final static String TAG = TMPhotoFile.class.getSimpleName();
    
    public TMPhotoFile(String dirPath, String name) {
        super(dirPath, name);
    }
    
    public TMPhotoFile(String path) {
        super(path);
    }
    
    @Override
    public boolean delete() {
        // The flag is removed first, so if the photo itself cannot be removed, it is no longer
        // reported as ready.
        getFlagFile().delete();
        
        return super.delete();
    }
    
    public void setReady() throws IOException {
        getFlagFile().createNewFile();
    }
    
    private
    File getFlagFile() {
        String dir = getParent();
        String name = getName();
        
        return new File(dir, formatFlagFileName(name));
    }
    
    static
    String getEventPhotoPathV2(String fileId) {
        // Plain concatenation, so the folder constant must end with a separator. Example: id "abc"
        // yields the V2 folder followed by "abc".
        return String.format("%s%s", TMDataConfig.SD_FOLDER_PHOTO_V2, fileId);
    }
    
    static
    String getEventPhotoPathV1(String fileId) {
        return String.format("%s%s", TMDataConfig.SD_FOLDER_PHOTO_V1, fileId);
    }
    
    public 
    static String checkIfEventPhotoExisted(String file_id)
    {
        String retPhotoPath = null;
        
        // Look if it is in V2 folder
        {
            String photoPath = String.format("%s%s",    TMDataConfig.SD_FOLDER_PHOTO_V2, file_id);
            File photoFile = new File(photoPath);
            
            // Follows the same name pattern as formatFlagFileName: for id "abc", the flag is
            // ".abc.ok" in the V2 folder.
            String okPath = String.format("%s.%s.ok",    TMDataConfig.SD_FOLDER_PHOTO_V2, file_id);
            File okFile = new File(okPath);
            
            if (photoFile.exists() && okFile.exists()) {
                retPhotoPath = getEventPhotoPathV2(file_id);
            }
        }
        
        // Look in v1 folder if cannot be found in V2
        if (null == retPhotoPath){
            String path = String.format("%s%s", TMDataConfig.SD_FOLDER_PHOTO_V1, file_id);
            File f = new File(path);
            if (f.exists()) {
                retPhotoPath = getEventPhotoPathV1(file_id);
            }
        }
        
        // null when neither folder holds the photo.
        return retPhotoPath;
    }
    
    private 
    String formatFlagFileName(String fileId) {
        return String.format(".%s.ok", fileId);
    }
}
