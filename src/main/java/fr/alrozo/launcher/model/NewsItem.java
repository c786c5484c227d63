/*
 * Plain data holder for one news entry; every field is a string.
 */
package fr.alrozo.launcher.model;

public class NewsItem {
    public String id;
    public String title;
    public String content;
    public String author;
    public String type;
    public String date;
}
