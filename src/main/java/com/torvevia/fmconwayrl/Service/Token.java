/*
 * Holds a bearer token in the JWT format together with the claims read from it. The constructor
 * stores the raw string and parses it immediately. Parsing splits on dots and Base64url-decodes
 * the second segment as UTF-8 JSON. It then reads the name, staff id, crew id and "exp" claims
 * into the public fields. A null token leaves every claim field at its default value.
 */
package com.torvevia.fmconwayrl.Service;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Token
{
    public String BearerToken;

    public String Username;

    public Date Expiry;

    public int StaffID;

    public int CrewID;

    public static final String Claim_Name = "fm.claims.name";
    public static final String Claim_StaffID = "fm.claims.staffid";
    public static final String Claim_CrewID = "fm.claims.crewid";
    /**
     * Standard JWT expiry claim, given in seconds since the Unix epoch.
     */
    public static final String Claim_Expiry = "exp";

    public Token(String token)
    {
        BearerToken = token; parseToken();
    }

    private void parseToken()
    {
        if (BearerToken != null)
        {
            // For "aaa.bbb.ccc", parts[1] is "bbb", which is the claims segment.
            String[] parts = BearerToken.split("\\.");

            try
            {
                String response = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                JSONObject body = new JSONObject(response);
                Username = body.getString(Claim_Name);
                StaffID = body.getInt(Claim_StaffID);
                CrewID = body.getInt(Claim_CrewID);
                long epoch = body.getLong(Claim_Expiry);
                // The value is converted from seconds to the milliseconds Date expects: exp 1000
                // gives 1000000 ms.
                Expiry = new Date(epoch * 1000);
            }
            catch (JSONException e)
            {
                // Claims read before a missing or mistyped claim keep their values. For example, a
                // missing crew id claim leaves Username and StaffID set, CrewID at 0 and Expiry
                // null.
                Log.e("FMCONWAYRL", e.toString());
            }


        }
    }
}
