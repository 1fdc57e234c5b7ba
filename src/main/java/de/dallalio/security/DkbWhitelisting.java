/*
 * Holds the fixed set of domains whose URLs CertificateCheck treats as whitelisted and never
 * probes.
 */
package de.dallalio.security;

import java.util.HashMap;

public class DkbWhitelisting
{
	/**
	 * Only the values are read, by checkIsWhitelistedCall, which matches each one as an exact host
	 * or as a parent domain. The keys serve only as distinct labels, so putting a second domain
	 * under an existing key replaces the first rather than adding to it. The map is
	 * package-visible and mutable, so entries changed after construction affect later checks made
	 * through that instance.
	 */
	HashMap<String, String> whitelistingMap = new HashMap<>();

	/**
	 * The constructor is package-private, so only classes in this package can build the list.
	 * Values need no leading dot or scheme because the matcher adds the dot itself: a value of
	 * a.example covers both a.example and x.a.example.
	 */
	DkbWhitelisting() {
		whitelistingMap.put("informationDkbDe", "information.bank.example");
		whitelistingMap.put("googleCom", "google.com");
		whitelistingMap.put("googleDe", "google.de");
		whitelistingMap.put("dokDkbDe", "dok.bank.example");
		whitelistingMap.put("webtrekkNet", "webtrekk.net");
		whitelistingMap.put("googleAdservicesCom", "googleadservices.com");
		whitelistingMap.put("novomindCom", "novomind.com");
		whitelistingMap.put("dkbChatDe", "chat.bank.example");
		whitelistingMap.put("youtubenocookieCom", "youtube-nocookie.com");
		whitelistingMap.put("fontsgstaticCom", "fonts.gstatic.com");
		whitelistingMap.put("googleanalyticsCom", "google-analytics.com");
		whitelistingMap.put("youtubeCom", "youtube.com");
		whitelistingMap.put("partnersWebmasterplanCom", "partners.webmasterplan.com");
		whitelistingMap.put("adrolaysDe", "adrolays.de");
		whitelistingMap.put("dfSrvDe", "df-srv.de");
		whitelistingMap.put("yieldlabNet", "yieldlab.net");
		whitelistingMap.put("netrkNet", "netrk.net");
		whitelistingMap.put("facebookNet", "facebook.net");
		whitelistingMap.put("facebookCom", "facebook.com");
		whitelistingMap.put("googleapisCom", "googleapis.com");
		whitelistingMap.put("gstaticCom", "gstatic.com");
		whitelistingMap.put("card4youDe", "card4you.de");
		whitelistingMap.put("bankingcheckDe", "bankingcheck.de");
		whitelistingMap.put("umantisCom", "umantis.com");
		whitelistingMap.put("barzahlenDe", "barzahlen.de");
		whitelistingMap.put("cashDKBDe", "cash.bank.example");
		whitelistingMap.put("bootstrapcdnCom", "bootstrapcdn.com");
		whitelistingMap.put("ggphtCom", "ggpht.com");
		whitelistingMap.put("ytimgCom", "ytimg.com");
		whitelistingMap.put("googlevideoCom", "googlevideo.com");
		whitelistingMap.put("doubleclickNet", "doubleclick.net");
		whitelistingMap.put("neolaneNet", "neolane.net");
		whitelistingMap.put("treuhandDkbDe", "treuhand.bank.example");
		whitelistingMap.put("vermittlerDkbDe", "vermittler.bank.example");
		whitelistingMap.put("rheinlandDkbMietausfallschutzDe", "rheinland.rent-insurance.example");
		whitelistingMap.put("googletagmanagerCom ", "googletagmanager.com");
		whitelistingMap.put("creditlifeNet", "creditlife.net");
		whitelistingMap.put("kurseDKBDe", "kurse.bank.example");
	}
}
