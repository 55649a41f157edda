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

    public String getMessage(String Section, String valueID, String Date)
    {
       String Data = "";

        if (isNumber(valueID))
        {
            Data = getMessage(Section, Integer.parseInt(valueID), Date);
        }

        return Data;
    }

   public String getMessage(String Section, int valueID, String Date)
   {
      String Data = "";

      DatabaseManager databaseManager = DatabaseManager.getInstance(context);
      SQLiteDatabase db = databaseManager.openDatabase();
      String query = "SELECT Value_" + Date + " FROM Mapping WHERE Section = ? AND ValueID = " + valueID;
      Cursor c = db.rawQuery(query, new String[]{Section});

      if (c.moveToNext())
      {
         Data = c.getString(0);
      }

      c.close();
      DatabaseManager.getInstance(context).closeDatabase();
      return Data;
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
