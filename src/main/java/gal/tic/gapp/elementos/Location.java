package gal.tic.gapp.elementos;

import app.callback.RuntimeTypeMarker;

@RuntimeTypeMarker
public class Location extends DefaultElement {

    public Location(int id, String name, String completeName, String entityCompleteName) {
        super(id, name, completeName, entityCompleteName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Location) {
            return this.elementId == ((Location) obj).elementId;
        }
        return false;
    }
}
