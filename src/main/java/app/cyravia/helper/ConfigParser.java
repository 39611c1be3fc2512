package app.cyravia.helper;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {

    public static void applyConfig (JSONObject dataJson, ConfigGapp configGapp)
            throws JSONException
    {
        // Extensions are cleared before parsing so repeated calls do not accumulate. A missing key
        // then throws and leaves the extensions empty or partial.
        GLPIClass.Companion.clearDocumentExtensions();

        configGapp.setMaxUploadSize(dataJson.getInt("max_size"));

        JSONArray docTypes = dataJson.getJSONArray("documenttype");
        for (int i = 0; i < docTypes.length(); i++) {
            JSONObject documento = docTypes.getJSONObject(i);
            GLPIClass.Companion.getDocumentExtensions().add(documento.getString("ext"));
        }
    }
}
