/*
 * Plain holder of one article: its id, a single category plus a list of category ids, publish
 * date, cover and blob bytes, and title, content and writer text.
 */
package com.priviza.core.dataClasses;

import java.util.Date;
import java.util.List;

public class Article {
    public List<Integer> categories;
    public int category;
    public int id;
    public Date publishDate;
    public byte[] cover;
    public byte[] blob;
    public String title;
    public String content;
    public String writer;
}
