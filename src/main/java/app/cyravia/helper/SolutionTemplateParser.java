/*
 * Loads solution templates into `GappDataCache`. `parseTemplates` appends new templates from
 * numeric fields, and `updateTemplates` later sets the display names of matching cached templates
 * by id.
 */
package app.cyravia.helper;

import gal.tic.gapp.elementos.SolutionTemplate;

import app.cyravia.util.GappDataCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionTemplateParser {

    public static void updateTemplates(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonFind= jsonArray.getJSONObject(i);
           // Only the first cached template with a matching id is updated. Ids with no match are
           // ignored.
           for (SolutionTemplate solutionTemplate :GappDataCache.getSolutionTemplates()){
                if(solutionTemplate.getTemplateId()==jsonFind.getInt("id")){
                    // `entities_id` and `solutiontypes_id` are read here as strings, while
                    // `parseTemplates` reads them as ints.
                    solutionTemplate.setEntityName(jsonFind.getString("entities_id"));
                    solutionTemplate
                        .setSolutionTypeName(jsonFind.getString("solutiontypes_id"));
                    break;
                }
            }
        }

    }

    public static void parseTemplates(JSONArray solutionsJson) throws JSONException {
        // Appends without clearing, so calling this again adds duplicates. A missing key throws
        // `JSONException`, and templates added before it stay.
        for (int i = 0; i < solutionsJson.length(); i++) {
            JSONObject object =solutionsJson.getJSONObject(i);
            SolutionTemplate template=new SolutionTemplate(
                    object.getString("name"),
                    object.getInt("entities_id"),
                    object.getString("comment"),
                    object.getString("content"),
                    object.getInt("solutiontypes_id"),
                    object.getInt("id")
            );
            GappDataCache.getSolutionTemplates().add(template);
        }
    }
}
