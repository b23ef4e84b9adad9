package com.fenvevo.merchant.Network.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

/**
 * Gives the JSON parser of the SDK. The models name their fields mSomeName (with
 * {@code @SerializedName} where that rule does not fit); the backend names them some_name.
 * Compiled patterns are the models' caches of their regex texts and no part of the JSON.
 */
public class JsonHelperFactory {

    private static final FieldNamingStrategy MEMBER_PREFIX_TO_UNDERSCORES = new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            String name = field.getName();
            if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
                name = name.substring(1);
            }
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c)) {
                    if (i > 0) {
                        out.append('_');
                    }
                    out.append(Character.toLowerCase(c));
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    };

    private static final ExclusionStrategy COMPILED_PATTERNS = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getDeclaredClass() == Pattern.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> type) {
            return false;
        }
    };

    private static JsonHelper sParser;

    public static synchronized JsonHelper getParser() {
        if (sParser == null) {
            sParser = new JsonHelper(new GsonBuilder()
                    .setFieldNamingStrategy(MEMBER_PREFIX_TO_UNDERSCORES)
                    .setExclusionStrategies(COMPILED_PATTERNS)
                    .create());
        }
        return sParser;
    }
}
