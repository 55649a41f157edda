package com.priviza.core.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SystemMessages
{
   Context context;

   public SystemMessages(Context context)
   {
      this.context = context;
   }

    public String getMessage(String Section, String valueID, String languageCode)
    {
       String message = "";

        if (isNumber(valueID))
        {
            message = getMessage(Section, Integer.parseInt(valueID), languageCode);
        }

        return message;
    }

   public String getMessage(String Section, int valueID, String languageCode)
   {
      String message = "";

      DatabaseManager databaseManager = DatabaseManager.getInstance(context);
      SQLiteDatabase db = databaseManager.openDatabase();
      String query = "SELECT Value_" + languageCode + " FROM Mapping WHERE Section = ? AND ValueID = " + valueID;
      Cursor c = db.rawQuery(query, new String[]{Section});

      if (c.moveToNext())
      {
         message = c.getString(0);
      }

      c.close();
      DatabaseManager.getInstance(context).closeDatabase();
      return message;
   }

    boolean isNumber(String number)
    {
        try
        {
            Integer.parseInt(number);
        }
        catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }
}
