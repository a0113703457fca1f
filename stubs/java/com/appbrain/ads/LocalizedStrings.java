// Stand-in for AppBrain's LocalizedStrings: the SDK's texts by number and language (English when
// a language is not here). Number 5 is the language's own name.
package com.appbrain.ads;

import java.util.HashMap;
import java.util.Map;

public final class LocalizedStrings {
  private static final Map<String, String[]> STRINGS = new HashMap<String, String[]>();

  static {
    STRINGS.put("en", new String[] {"More apps", "Free apps", "Install", "Close", "Ad", "English"});
    STRINGS.put("de", new String[] {"Mehr Apps", "Gratis-Apps", "Installieren", "Schließen", "Anzeige", "Deutsch"});
    STRINGS.put("es", new String[] {"Más apps", "Apps gratis", "Instalar", "Cerrar", "Anuncio", "Español"});
    STRINGS.put("fr", new String[] {"Plus d'applis", "Applis gratuites", "Installer", "Fermer", "Annonce", "Français"});
  }

  private LocalizedStrings() {
  }

  public static String get(int index, String language) {
    String[] strings = STRINGS.get(language);
    return (strings != null ? strings : STRINGS.get("en"))[index];
  }
}
