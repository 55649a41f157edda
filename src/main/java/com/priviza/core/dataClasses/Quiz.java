/*
 * Holds a quiz question, its answer strings, int answer and selectedAnswer, a hint, a score with a
 * scored flag, and a category.
 */
package com.priviza.core.dataClasses;

import java.util.List;

public class Quiz {
    public int id;
    public String question;
    public int selectedAnswer;
    public int answer;
    public String hint;
    public List<String> answersList;
    public int score;
    public boolean scored;
    public int category;
}
