package com.priviza.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.ProductClass;

public class PaymentManager
{
   Context context;
   SharedPreferences preferences;

   public PaymentManager(Context context)
   {
      this.context = context;
      this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
   }

   public Data getProductInfo(int productID)
   {
      if (context == null) return null;
      Data data = new Data(context);
      data.requestCode = Codes.REQUEST_GET_PRODUCT_DETAILS;
      data.product = new ProductClass();
      data.product.id = productID;
      return TransportDriver.getData(data);
   }

   public Data purchaseProduct(int productID, long doctorID)
   {
      Data data = Crypt.loadCredentials(context);
      data.requestCode = 50500;
      data.subRequestCode = 700004;
      data.productID = productID;
      data.doctorID = doctorID;

      Data response = TransportDriver.getData(data);
      return response;
   }

   public int getAccountBalance()
   {
      return preferences.getInt("AccountBalance", 0);
   }

   public String getAccountBalanceCurrency()
   {
      int currencyType = preferences.getInt("AccountBalanceCurrency", 1);
      return currencyType == 1 ? context.getString(R.string.tomans) : context.getString(R.string.dollars);
   }
}
