package tube.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Region made of a country code and its display name
 *
 */
public class Region implements Serializable {
    /**
     * Display name of Region
     */
    @SerializedName("name")
    public String displayName;
    /**
     * Country code, read from the "gl" key
     */
    @SerializedName("gl")
    public String countryCode;
}
