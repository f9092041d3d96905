package com.valtevik.translator.memory;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.bn.BengaliAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.ca.CatalanAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.ckb.SoraniAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.et.EstonianAnalyzer;
import org.apache.lucene.analysis.eu.BasqueAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.ga.IrishAnalyzer;
import org.apache.lucene.analysis.gl.GalicianAnalyzer;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.hy.ArmenianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.lt.LithuanianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.ne.NepaliAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.sr.SerbianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.ta.TamilAnalyzer;
import org.apache.lucene.analysis.te.TeluguAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;

/**
 * Factory pentru analizatoarele Lucene specifice limbajelor.
 * Fiecare limbaj are analizatorul sau specific pentru procesarea textului.
 */
public class LanguageAnalyzerFactory {

    // Cache pentru instante de analizatoare (thread-safe)
    private final Map<String, Analyzer> analyzerCache = new ConcurrentHashMap<>();

    // Analyzer default (fallback)
    private final Analyzer defaultAnalyser = new StandardAnalyzer();


    /**
     * Returneaza analizatorul potrivit pentru un limbaj specific.
     * Foloseste cache.
     *
     * @param languageCode - Codul limbajului (ex: "en", "ro", "pt-BR")
     * @return Analyzer pentru limbajul specificat
     */
    public Analyzer getAnalyzer(final String languageCode) {

        // Verificam daca limbajul este valid
        if (languageCode == null || languageCode.trim().isEmpty()) {
            // Null or blank codes return the shared default without touching the cache.
            return defaultAnalyser;
        }

        // Normalizam codul limbii
        final String normalizedCode = languageCode.trim().toLowerCase(Locale.ROOT);

        // Incercam sa luam din cache
        Analyzer analyzer = analyzerCache.computeIfAbsent(normalizedCode, this::createAnalyzer);

        // computeIfAbsent stores nothing when createAnalyzer returns null, so unknown codes are
        // never cached and are looked up again on every call. A non-null result here is always a
        // language-specific analyzer, never the default.
        if (analyzer != null) {
            return analyzer;
        }

        // Daca nu avem analizator specific, verificam cod scurt (ex: "en-US" -> "en")
        if (normalizedCode.contains("-")) {
            // Only the part before the first hyphen is kept, e.g. "en-us" gives "en". A leading
            // hyphen, as in "-en", gives an empty first part, which matches no case and falls
            // through to the default.
            final String languageOnly = normalizedCode.split("-")[0];
            // The full code was not cached because it had no analyzer, so "en-us" reuses the entry
            // under "en". Each distinct key holds its own instance, so "ko", "ja" and "zh" keep
            // three separate CJKAnalyzer objects.
            analyzer = analyzerCache.computeIfAbsent(languageOnly, this::createAnalyzer);
            if (analyzer != null) {
                return analyzer;
            }
        }

        // Fallback la Standard Analyzer
        return defaultAnalyser;
    }

    /**
     * Creeaza un analizator pentru limbajul specificat.
     *
     * @param languageCode - Codul limbajului
     * @return Analyzer sau null daca nu exista
     */
    private Analyzer createAnalyzer(final String languageCode) {
        // Codes arrive already trimmed and lower-cased, so every case label must be lower case:
        // "pt-BR" matches "pt-br" here before any splitting. A new code must also be added here
        // for hasLanguageSpecificAnalyzer to report it.
        return switch (languageCode) {
            // ==== EUROPA (cele mai comune) ====
            
            // Engleza
            case "en" -> new EnglishAnalyzer();
            
            // Franceza
            case "fr" -> new FrenchAnalyzer();
            
            // Germana
            case "de" -> new GermanAnalyzer();
            
            // Spaniola
            case "es" -> new SpanishAnalyzer();
            
            // Italiana
            case "it" -> new ItalianAnalyzer();
            
            // Portugheza (Portugal)
            case "pt" -> new PortugueseAnalyzer();
            
            // Portugheza (Brasil)
            case "br", "pt-br" -> new BrazilianAnalyzer();
            
            // Romana
            case "ro" -> new RomanianAnalyzer();
            
            // Olandeza
            case "nl" -> new DutchAnalyzer();
            
            // Ruseasca
            case "ru" -> new RussianAnalyzer();
            
            // Suedeza
            case "sv" -> new SwedishAnalyzer();
            
            // Daneza
            case "da" -> new DanishAnalyzer();
            
            // Norvegiana
            case "no" -> new NorwegianAnalyzer();
            
            // Finlandeza
            case "fi" -> new FinnishAnalyzer();
            
            // Greaca
            case "el" -> new GreekAnalyzer();
            
            // Turca
            case "tr" -> new TurkishAnalyzer();
            
            // Maghiara
            case "hu" -> new HungarianAnalyzer();
            
            // Ceha
            case "cz", "cs" -> new CzechAnalyzer();

            // Bulgara
            case "bg" -> new BulgarianAnalyzer();

            // Sarba
            case "sr" -> new SerbianAnalyzer();
            
            // Estoniana
            case "et" -> new EstonianAnalyzer();
            
            // Letoniana
            case "lv" -> new LatvianAnalyzer();
            
            // Lituaniana
            case "lt" -> new LithuanianAnalyzer();
            
            // Irlandeza
            case "ga" -> new IrishAnalyzer();
            
            // Galicieneaca
            case "gl" -> new GalicianAnalyzer();
            
            // Catalana
            case "ca" -> new CatalanAnalyzer();
            
            // Basca
            case "eu" -> new BasqueAnalyzer();

            // ==== ASIA ====

            // Arabica
            case "ar" -> new ArabicAnalyzer();
            
            // Persana
            case "fa" -> new PersianAnalyzer();
            
            // Indoneziana
            case "id" -> new IndonesianAnalyzer();

            // Thailandeza
            case "th" -> new ThaiAnalyzer();
            
            // Coreeana - CJK
            case "ko" -> new CJKAnalyzer();
            
            // Japoneza - CJK
            case "ja" -> new CJKAnalyzer();
            
            // Chineza - CJK
            case "zh" -> new CJKAnalyzer();
            
            // Hindi
            case "hi" -> new HindiAnalyzer();

            // Bengali
            case "bn" -> new BengaliAnalyzer();
            
            // Tamil
            case "ta" -> new TamilAnalyzer();
            
            // Telugu
            case "te" -> new TeluguAnalyzer();
            
            // Nepali
            case "ne" -> new NepaliAnalyzer();

            // Armeana
            case "hy" -> new ArmenianAnalyzer();
            
            // Kurda (Sorani)
            case "ckb" -> new SoraniAnalyzer();

            // Default
            default -> null;  // Returnam null pentru a folosi fallback
        };
    }

    /**
     * Returneaza analizatorul default (StandardAnalyzer).
     */
    public Analyzer getDefaultAnalyzer() {
        // This is the same instance returned as the fallback for null, blank and unrecognised
        // codes.
        return defaultAnalyser;
    }

    /**
     * Verifica daca exista un analizator specific pentru limbaj.
     *
     * @param languageCode - Codul limbajului
     * @return true daca exista analizator specific
     */
    public boolean hasLanguageSpecificAnalyzer(String languageCode) {
        if (languageCode == null || languageCode.trim().isEmpty()) {
            return false;
        }
        
        // This uses the same normalization and hyphen fallback as getAnalyzer, so both agree on
        // which codes get a specific analyzer.
        String normalizedCode = languageCode.trim().toLowerCase(Locale.ROOT);
        // This calls createAnalyzer directly, so a fresh instance is built on each call and the
        // cache and its count stay unchanged.
        if (createAnalyzer(normalizedCode) != null) {
            return true;
        }
        
        // Verificam si cod scurt
        if (normalizedCode.contains("-")) {
            String languageOnly = normalizedCode.split("-")[0];
            return createAnalyzer(languageOnly) != null;
        }
        
        return false;
    }

    /**
     * Returneaza codurile limbilor din cache, fiecare cu numele clasei analizatorului.
     */
    public Map<String, String> getCachedAnalyzers() {
        Map<String, String> cachedLanguages = new ConcurrentHashMap<>();
        
        for (Map.Entry<String, Analyzer> entry : analyzerCache.entrySet()) {
            // Values are never null here, because the cache never stores null results.
            cachedLanguages.put(entry.getKey(), entry.getValue().getClass().getSimpleName());
        }
        
        // The map is a snapshot copy, so later cache additions do not show up in it.
        return Collections.unmodifiableMap(cachedLanguages);
    }
    
    /**
     * Returneaza numarul de analizatoare in cache.
     */
    public int getCachedAnalyzerCount() {
        // This counts only language-specific entries. The default analyzer and unrecognised codes
        // are never stored in the cache.
        return analyzerCache.size();
    }
}
