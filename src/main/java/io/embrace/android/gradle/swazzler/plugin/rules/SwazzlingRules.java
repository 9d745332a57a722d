/*
 * Holds, per jar package key, the set of classes to skip during swazzling, where a set holding
 * only "*" means skip the whole jar, plus a format version. Instances are built from the collected
 * swazzled and unswazzled maps and serialized as {"v":2,"r":{...}}. They are read back through the
 * nested deserializer, which rejects data without the version key.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import io.embrace.android.gradle.swazzler.Logger;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public class SwazzlingRules {

  @SerializedName("v")
  private final int version;

  @SerializedName("r")
  private final TreeMap<String, TreeSet<String>> classesByJar;

  private static final Logger logger = Logger.newLogger(SwazzlingRules.class);

  SwazzlingRules(
      TreeMap<String, TreeSet<String>> swazzledClasses,
      TreeMap<String, TreeSet<String>> unswazzledClasses) {
    this.version = 2;

    // jars with no swazzled class at all are skipped entirely
    for (Map.Entry<String, TreeSet<String>> s : unswazzledClasses.entrySet()) {
      // Example: unswazzled {a:[X], b:[Y]} with swazzled {a:[Z]} gives {a:[X], b:["*"]}. The
      // passed sets are changed in place, and the unswazzled map itself is kept as classesByJar.
      if (!swazzledClasses.containsKey(s.getKey())) {
        s.getValue().clear();
        s.getValue().add("*");
      }
    }
    this.classesByJar = unswazzledClasses;
  }

  public boolean shouldSkipClass(String pkg, String clz) {
    // A class is skipped when it is listed under its jar or when the whole jar is skipped. An
    // unknown package gives false.
    return (classesByJar.containsKey(pkg) && classesByJar.get(pkg).contains(clz))
        || shouldSkipJar(pkg);
  }

  public boolean shouldSkipJar(String pkg) {
    // Only a set holding exactly the single element "*" skips the jar; a "*" next to real class
    // names does not.
    return classesByJar.containsKey(pkg)
        && classesByJar.get(pkg).size() == 1
        && classesByJar.get(pkg).contains("*");
  }

  static class SwazzlingRulesDeserializer implements JsonDeserializer<SwazzlingRules> {

    @Override
    public SwazzlingRules deserialize(JsonElement json, Type type, JsonDeserializationContext ctx)
        throws JsonParseException {
      final JsonObject jsonObj = json.getAsJsonObject();
      // Data without "v" yields null, which the file loader turns into EmptySwazzlingRules.
      if (!jsonObj.has("v")) {
        logger.warn(
            "Warning: deprecated swazzling rules detected. The smart swazzling is disabled. Please clean the current swazzling rules and generate new ones to align to the new api.");
        return null;
      } else {
        // A plain Gson without this adapter is used, so the nested call fills the fields by their
        // serialized names instead of recursing back into this deserializer.
        Gson gson = new Gson();
        return gson.fromJson(jsonObj, SwazzlingRules.class);
      }
    }
  }
}
