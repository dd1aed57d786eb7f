/*
 * Builds one HTML chat page from comments: write renders each comment as a list item and appends
 * it to an in-memory string, and save drops the collected items into the page template and writes
 * the page to chatHtmlFile as UTF-8. Calls go clear, then write for each comment in display order,
 * then save. Without clear, items from an earlier page stay in the buffer.
 */
package com.ar.talrolor.export;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ar.MainApplication;
import com.ar.db.TMComment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ChatHtmlWriter {

    private final String PLACE_HOLDER = "___PLACE_HOLDER___";


    /**
     * The stylesheet link climbs one level because chat pages sit in the chat subfolder, beside
     * css.
     */
    private String htmlTemplate =
            "<!DOCTYPE html>\n<html >\n  <head>\n    <meta charset=\"UTF-8\">\n    <title>Messages</title>\n    <link rel=\"stylesheet\" href=\"../css/chat_style.css\">\n  </head>\n\n  <body>\n    <ol class=\"chat\">   " +
                    " " + PLACE_HOLDER + "\n    </ol>" +
                    "  </body>\n</html>\n";
    private String commentBlockHtml = "";
    private File chatHtmlFile;
    private ExportFolder exportFolder;

    public ChatHtmlWriter(ExportFolder exportFolder, File chatHtmlFile) {
        this.exportFolder = exportFolder;
        this.chatHtmlFile = chatHtmlFile;
    }

    public void clear() {
        commentBlockHtml = "";
    }

    public void write(TMComment comment, File avatarFile) {
        // The avatar link is made relative to the chat folder, so an avatar in img/avatar becomes
        // ../img/avatar/name.png.
        CommentBlock commentBlock = new CommentBlock(comment, exportFolder.makeRelativePathFromChat(avatarFile));
        this.commentBlockHtml += commentBlock.formatHtml();
    }

    public void save() throws IOException {
        String bigHtml = this.htmlTemplate.replace(PLACE_HOLDER, commentBlockHtml);
        // FileOutputStream truncates an existing page, so each save replaces it with the full
        // current buffer; the finally block closes the writer even when writing fails.
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(chatHtmlFile), "UTF-8"));
        try {
            writer.write(bigHtml);
        } finally {
            writer.close();
        }
    }

    private class CommentBlock {

        private TMComment comment;
        private String avatarPath;
        private final static String AVATAR_PLACE_HOLDER = "___AVATAR_PLACE_HOLDER___";
        private final static String TIME_PLACE_HOLDER = "___TIME_PLACE_HOLDER___";
        private final static String TEXT_PLACE_HOLDER = "___TEXT_PLACE_HOLDER___";

        private final static String htmlTemplate =
                "    <li class=\"other\">\n" +
                        "        <div class=\"avatar\"><img src=\"" + AVATAR_PLACE_HOLDER + "\" draggable=\"false\"/></div>\n" +
                        "        <div class=\"msg\">\n" +
                        "          <p>" + TEXT_PLACE_HOLDER + "</p>\n" +
                        "          <time>" + TIME_PLACE_HOLDER + "</time>\n" +
                        "        </div>\n" +
                        "    </li>";

        public CommentBlock(TMComment comment, String avatarPath) {
            this.comment = comment;
            this.avatarPath = avatarPath;
        }

        public String formatHtml() {
            String timeText = DateUtils.formatDateTime(MainApplication.getApp(), this.comment.getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Comment text and formatted time are HTML-encoded before insertion; the time shows
            // both date and time with abbreviated names.
            return htmlTemplate.replace(AVATAR_PLACE_HOLDER, avatarPath)
                    .replace(TEXT_PLACE_HOLDER, TextUtils.htmlEncode(comment.getText()))
                    .replace(TIME_PLACE_HOLDER, TextUtils.htmlEncode(timeText));
        }
    }
}
