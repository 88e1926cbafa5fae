package tube.model;

import java.io.Serializable;

import com.google.b.a.c_2;

/**
 * Region made of a country code and its display name
 *
 */
public class Region implements Serializable {
    /**
     * Display name of Region
     */
    @c_2(a = "name")
    public String displayName;
    /**
     * Country code, read from the "gl" key
     */
    @c_2(a = "gl")
    public String countryCode;
}
