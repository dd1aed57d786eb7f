/*
 * Builds one HTML timeline page from a series of notes. Each write call turns a note, plus an
 * optional image file and chat file, into formatter objects, wraps them in a NoteBlock and appends
 * that block's HTML to noteBlockHtml while counting the note. save then fills the page template
 * with a title made from the current and paired users' nicknames, a subtitle with the note count
 * and the collected blocks, and writes it to the export folder's index file. Calls are expected in
 * the order clear, any number of writes, then save; neither save nor write resets the accumulated
 * state.
 */
package com.ar.talrolor.export;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ar.MainApplication;
import com.ar.talrolor.data.Note;
import com.ar.db.TMUser;
import com.galrono.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class NoteHtmlWriter {
    /**
     * The placeholders are filled with String.replace, which replaces every occurrence, so the
     * title placeholder fills both the title tag and the h1 heading.
     */
    private final String TITLE_TEXT_PLACE_HOLDER = "___TITLE_TEXT_PLACE_HOLDER___";
    private final String SUBTITLE_TEXT_PLACE_HOLDER = "___SUB_TITLE_TEXT_PLACE_HOLDER___";
    private final String SECTION_DIV_PLACE_HOLDER = "___SECTION_DIV_PLACE_HOLDER___";
    
    /**
     * Provides the index file location and turns image and chat file paths into the links used in
     * the page.
     */
    private final ExportFolder exportFolder;
    private final String htmlTemplate =
            "<!doctype html>\n" +
            "<html lang=\"en\" class=\"no-js\">\n" +
            "<head>\n" +
            "\t<meta charset=\"UTF-8\">\n" +
            "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
            "\t<link href='http://fonts.googleapis.com/css?family=Raleway|Lato:400,700' rel='stylesheet' type='text/css'>\n"+
            "\t<link rel=\"stylesheet\" href=\"css/custom.css\">\n"+
            "\t\n" +
            "\t<title>___TITLE_TEXT_PLACE_HOLDER___</title>\n" +
            "</head>\n" +
            "<body>\n" +
            "\t<header>\n" +
            "\t\t<h1>___TITLE_TEXT_PLACE_HOLDER___\n" +
            "\t\t\t<p>___SUB_TITLE_TEXT_PLACE_HOLDER___</p>\n" +
            "\t\t</h1>\n" +
            "\t</header>\n" +
            "\n" +
            "\t<section id=\"memory-timeline\" class=\"timeline-container\">\n" +
            "\t\t___SECTION_DIV_PLACE_HOLDER___\n" +
            "\t</section>\n" +
            "\n" +
            "</body>\n" +
            "</html>";
    
    /**
     * Holds the HTML of every block in write order, joined with nothing between them; it keeps
     * growing until clear is called.
     */
    private String noteBlockHtml = "";
    private Context context;
    /**
     * Counts write calls since construction or the last clear; zero leaves the subtitle empty.
     */
    private int noteCount = 0;
    
    
    public NoteHtmlWriter(Context context, ExportFolder exportFolder) {
        this.exportFolder = exportFolder;
        this.context = context;
    }
    
    /**
     * Without this reset between exports, the next save would repeat every note from earlier
     * writes and overstate the count.
     */
    public void clear() {
        noteBlockHtml = "";
        noteCount = 0;
    }
    
    /**
     * Only the parts that are present get a formatter, and absent ones stay null so NoteBlock
     * skips them; the title formatter is never set here, so blocks have no heading.
     */
    public void write(Note note, File imageFile, File chatHtmlFile) {
        NoteTitle noteTitle = null;
        NoteText noteText = null;
        NoteImage noteImage = null;
        NoteComment noteComment = null;
        NoteDate noteDate = null;
        
        // The description is HTML-escaped once, by the formatter. A null or empty description
        // produces no paragraph at all.
        if (note.mDescription != null && !note.mDescription.isEmpty()) {
            noteText = new NoteText(note.mDescription);
        }
        
        if (imageFile != null) {
            // The image is linked by the path makeRelativePathFromRoot returns, not by the file's
            // own path.
            noteImage = new NoteImage(this.exportFolder.makeRelativePathFromRoot(imageFile));
        }
        
        if (chatHtmlFile != null) {
            noteComment = new NoteComment(this.exportFolder.makeRelativePathFromRoot(chatHtmlFile));
        }
        
        // Every note gets a date line: dated notes show their formatted date, and someday notes
        // show the localized someday label.
        if (!note.isSomeday()) {
            long date = note.mDate;
            // The flags produce the date with the year included and no time of day, using the
            // application context rather than the stored one.
            String dateStr = DateUtils.formatDateTime(MainApplication.getApp(), date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            noteDate = new NoteDate(dateStr);
        }
        else {
            noteDate = new NoteDate(this.context.getString(R.string.someday_timeline));
        }
        
        NoteBlock noteBlock = new NoteBlock(noteTitle, noteText, noteImage, noteComment, noteDate);
        // The block is appended directly after the previous block, so the page shows notes in the
        // order write was called.
        this.noteBlockHtml += noteBlock.formatHtml();
        this.noteCount ++;
    }
    
    /**
     * An existing index file is overwritten. The title is empty unless there is both a current
     * user and a paired user. For example, three writes give noteCount 3, which is formatted into
     * export_subtitle.
     */
    public void save() throws IOException {
        TMUser user = TMUser.getCurrent();
        TMUser pairedUser = null;
        if (user != null)
            pairedUser = user.getPairedUser();
        
        String wholeTitle = "";
        if (user != null && pairedUser != null) {
            // Encoding is applied after formatting, so markup characters in either nickname are
            // escaped along with the string resource.
            wholeTitle = TextUtils.htmlEncode(String.format(this.context.getString(R.string.export_title), user.getNickName(), pairedUser.getNickName()));
        }
        
        String subTitle = "";
        if (this.noteCount > 0) {
            subTitle = TextUtils.htmlEncode(String.format(this.context.getString(R.string.export_subtitle), this.noteCount));
        }
        
        // The note blocks are substituted last, so text inside them that matches the title or
        // subtitle placeholder is left as is; the blocks themselves are inserted without further
        // encoding.
        String htmlString = this.htmlTemplate.replace(TITLE_TEXT_PLACE_HOLDER, wholeTitle).replace(SUBTITLE_TEXT_PLACE_HOLDER, subTitle).replace(SECTION_DIV_PLACE_HOLDER, noteBlockHtml);
        File indexHtmlFile = this.exportFolder.indexHtmlFile();
        
        // The explicit UTF-8 encoding matches the charset the template declares in its meta tag.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexHtmlFile), "UTF-8"));
        try {
            writer.write(htmlString);
        }
        finally {
            // Closing in finally releases the file even when write throws, and close also flushes
            // the buffer; without it the file could end up empty or cut short.
            writer.close();
        }
    }
    
    /**
     * Each of these small formatters passes its content to ContentHtmlFormater and returns a
     * template in which ___PLACE_HOLDER___ marks where the content goes.
     */
    private static class NoteTitle extends ContentHtmlFormater {
        private static final String template = "<h2>___PLACE_HOLDER___</h2>";
        
        public NoteTitle(String title) {
            super(title);
        }
        
        @Override
        protected String htmlTemplate() {
            return this.template;
        }
    }
    
    private static class NoteText extends ContentHtmlFormater {
        private static final String template = "<p>___PLACE_HOLDER___</p>";
        
        public NoteText(String text) {
            super(text);
        }
        
        @Override
        protected String htmlTemplate() {
            return this.template;
        }
    }
    
    private static class NoteImage extends ContentHtmlFormater {
        private static final String template = "<img src=\"___PLACE_HOLDER___\"/>";
        
        public NoteImage(String imagePath) {
            super(imagePath);
        }
        
        @Override
        protected String htmlTemplate() {
            return this.template;
        }
    }
    
    private static class NoteComment extends ContentHtmlFormater {
        /**
         * The link text is the fixed word Messages and is not taken from resources.
         */
        private static final String template = "<a href=\"___PLACE_HOLDER___\" class=\"memory-chat\">Messages</a>";
        
        public NoteComment(String chatHtmlPath) {
            super(chatHtmlPath);
        }
        
        @Override
        protected String htmlTemplate() {
            return this.template;
        }
    }
    
    private static class NoteDate extends ContentHtmlFormater {
        private static final String template = "<span class=\"memory-date\">___PLACE_HOLDER___</span>";
        
        public NoteDate(String date) {
            super(date);
        }
        
        @Override
        protected String htmlTemplate() {
            return this.template;
        }
    }
    
    /**
     * Wraps one note's fragments in a timeline block and picks the icon from whether the note has
     * an image.
     */
    private static class NoteBlock {
        private static final String PLACE_HOLDER = "___PLACE_HOLDER___";
        private static final String ICON_TYPE_PLACE_HOLDER = "___ICON_TYPE_PLACE_HOLDER___";
        private static final String htmlTemplate =
                "<div class=\"memory-timeline-block\">\n" +
                "\t\t\t<div class=\"memory-timeline-img timeline-moment\">\n" +
                "\t\t\t\t<img src=\"img/___ICON_TYPE_PLACE_HOLDER___\">\n" +
                "\t\t\t</div>\n" +
                "\n" +
                "\t\t\t<div class=\"memory-timeline-element\">\n" +
                "\t\t\t\t___PLACE_HOLDER___\n" +
                "\t\t\t</div>\n" +
                "\t\t</div>";
        private ContentHtmlFormater titleFormater;
        private ContentHtmlFormater textFormater;
        private ContentHtmlFormater imageFormater;
        private ContentHtmlFormater commentFormater;
        private ContentHtmlFormater dateFormater;
        
        /**
         * These file names are put after the img/ prefix in the block template.
         */
        private String momentIcon = "moment.svg";
        private String noteIcon = "note.svg";
        public NoteBlock(ContentHtmlFormater titleFormater, ContentHtmlFormater textFormater, ContentHtmlFormater imageFormater, ContentHtmlFormater commentFormater, ContentHtmlFormater dateFormater) {
            this.titleFormater = titleFormater;
            this.textFormater = textFormater;
            this.imageFormater = imageFormater;
            this.commentFormater = commentFormater;
            this.dateFormater = dateFormater;
        }
        
        /**
         * Fragments go in a fixed order: title, text, image, comment, date, each followed by a
         * newline. For example, a note with an image gets moment.svg, and one without gets
         * note.svg.
         */
        public String formatHtml() {
            String htmlString = "";
            if (titleFormater != null)
                htmlString += this.titleFormater.formatHtml() + "\n";
            
            if (textFormater != null)
                htmlString += this.textFormater.formatHtml() + "\n";
            
            String iconType;
            if (imageFormater != null) {
                htmlString += this.imageFormater.formatHtml() + "\n";
                iconType = this.momentIcon;
            }
            else {
                iconType = this.noteIcon;
            }
            
            if (this.commentFormater != null)
                htmlString += this.commentFormater.formatHtml() + "\n";
            
            if (this.dateFormater != null)
                htmlString += this.dateFormater.formatHtml() + "\n";
            
            // The icon is replaced first and the content second, so content that happens to
            // contain the icon placeholder text is not altered.
            return htmlTemplate.replace(ICON_TYPE_PLACE_HOLDER, iconType).replace(PLACE_HOLDER, htmlString);
        }
    }
}
