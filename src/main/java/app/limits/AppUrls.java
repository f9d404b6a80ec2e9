/*
 * Maps app screens and backend actions to fixed URL strings, in three groups. Localized help and
 * privacy getters switch on a language code and join a per-language file name to one of two base
 * getters: privacy pages use getBaseUrl and help pages use getInfoBaseUrl. One help getter instead
 * builds a path into the app's bundled assets. All other getters return one constant endpoint on
 * the users, porras or partidos backend host. Nothing is stored between calls, so the methods can
 * be called at any time and in any order.
 */
package app.limits;

/**
 * Has only static methods and no fields, so an instance adds nothing that the static calls do not
 * already give.
 */
public class AppUrls {

    /**
     * Returns the site privacy page for lang by appending a per-language file name to getBaseUrl.
     * Only the exact strings es and fr get their own page. Matching is case-sensitive, so ES or
     * es-ES gets the English page. A null lang throws NullPointerException, because a switch on a
     * String dereferences its argument.
     */
    public static String getPrivacyPolicyUrl(String lang) {
        switch (lang) {
            case "es":
                return getBaseUrl()+"privacy/site_privacy_es.htm";
            case "fr":
                return getBaseUrl()+"privacy/site_privacy_fr.htm";
            // The en label shares the default branch, so English is both a named case and the
            // fallback for any unknown or empty code. Dropping the label would not change the
            // result.
            case "en":
            default:
                return getBaseUrl()+"privacy/site_privacy_en.htm";
        }
    }

    /**
     * Uses the same language choice as getPrivacyPolicyUrl, but returns the app variant of the
     * privacy page. For example, fr gives getBaseUrl() followed by
     * privacy/site_privacy_app_fr.htm. Both privacy getters rely on getBaseUrl, so changing that
     * root moves both pages.
     */
    public static String getAppPrivacyPolicyUrl(String lang) {
        switch (lang) {
            case "es":
                return getBaseUrl()+"privacy/site_privacy_app_es.htm";
            case "fr":
                return getBaseUrl()+"privacy/site_privacy_app_fr.htm";
            case "en":
            default:
                return getBaseUrl()+"privacy/site_privacy_app_en.htm";
        }
    }

    /**
     * Help page for avatars. This and the localized help getters below join getInfoBaseUrl to a
     * file name ending in _es, _fr or _en. The base ends in a slash and the file names do not
     * start with one, so plain concatenation gives a well-formed path. Unknown codes get the _en
     * file, and a null lang throws.
     */
    public static String getAvatarInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_avatar_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_avatar_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_avatar_en.htm";
        }
    }

    /**
     * Coins help page, chosen the same way. For example, es resolves to getInfoBaseUrl() +
     * info_monedas_es.htm.
     */
    public static String getCoinsInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_monedas_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_monedas_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_monedas_en.htm";
        }
    }

    /**
     * Help shown after a game, with the same three-way choice and the same English fallback as
     * getAvatarInfoUrl.
     */
    public static String getPostGameInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_juego_post_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_juego_post_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_juego_post_en.htm";
        }
    }

    /**
     * Pre-game help for the organizing side. The language lives only in the file-name suffix, so
     * supporting a new language means adding a case to every localized getter.
     */
    public static String getPreGameOrganizeInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_juego_pre_organiza_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_juego_pre_organiza_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_juego_pre_organiza_en.htm";
        }
    }

    /**
     * Pre-game help for the participating side. The code en, any unrecognized code and the empty
     * string all give the English file.
     */
    public static String getPreGameParticipateInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_juego_pre_participa_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_juego_pre_participa_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_juego_pre_participa_en.htm";
        }
    }

    /**
     * General game help page, built the same way as the other localized help getters.
     */
    public static String getGameInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_juego_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_juego_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_juego_en.htm";
        }
    }

    /**
     * Main help page. For example, getMainInfoUrl("fr") returns getInfoBaseUrl() +
     * info_main_fr.htm, and getMainInfoUrl("de") returns the _en file.
     */
    public static String getMainInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_main_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_main_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_main_en.htm";
        }
    }

    /**
     * Help on participating. Case-sensitive matching applies here too, so Fr maps to English
     * rather than French.
     */
    public static String getParticipateInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_participar_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_participar_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_participar_en.htm";
        }
    }

    /**
     * Points help page, following the same selection and fallback rules.
     */
    public static String getPointsInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_puntos_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_puntos_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_puntos_en.htm";
        }
    }

    /**
     * Rules help page, following the same selection and fallback rules.
     */
    public static String getRulesInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_reglas_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_reglas_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_reglas_en.htm";
        }
    }

    /**
     * Unlike the other localized getters, this one has no switch. lang is pasted straight into a
     * file URL under the app's bundled html assets, so there is no English fallback, and the file
     * name comes from whatever lang holds. A null lang does not throw here, because string
     * concatenation writes the text null and the result ends in info_duelo_null.htm. Callers that
     * rely on the fallback of the other getters must normalise lang before calling this one.
     */
    public static String getDuelInfoUrl(String lang) {
        // Local asset, not online
        return "file:///android_asset/html/info_duelo_" + lang + ".htm";
    }

    /**
     * Duel list help. Although related to duel help, this page comes from the network info base,
     * not from bundled assets, and it keeps the usual English fallback.
     */
    public static String getDuelListInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_duelo_lista_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_duelo_lista_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_duelo_lista_en.htm";
        }
    }

    /**
     * Help for a game opened from the duel list, with the same selection and fallback rules.
     */
    public static String getDuelListGameInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_duelo_lista_game_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_duelo_lista_game_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_duelo_lista_game_en.htm";
        }
    }

    /**
     * What-is help page, the last of the localized getters.
     */
    public static String getWhatInfoUrl(String lang) {
        switch (lang) {
            case "es":
                return getInfoBaseUrl()+"info_what_es.htm";
            case "fr":
                return getInfoBaseUrl()+"info_what_fr.htm";
            case "en":
            default:
                return getInfoBaseUrl()+"info_what_en.htm";
        }
    }


    /**
     * The getters from here on take no arguments and return a constant that ends in a trailing
     * slash. Each literal spells out its full host and path rather than building on a shared
     * prefix, so none depends on getBaseUrl or on another getter. Moving a host means editing
     * every literal that names it.
     */
    public static String getDeleteBlockedPersonUrl() {
        return "http://users.backend.example/api/user/deleteBlockedPerson/";
    }

    /**
     * Points at the porras host, under the api/porra path used by most porra actions.
     */
    public static String getPorraUrl() {
        return "http://porras.backend.example/api/porra/getPorra/";
    }

    /**
     * Sits under the user/stats subpath on the users host, alongside getStatsUrl and
     * getListPrizesUrl.
     */
    public static String getUserPrizesUrl() {
        return "http://users.backend.example/api/user/stats/getUserPrizes/";
    }

    /**
     * Chat endpoints are on the partidos host, not the users host, even though they concern users.
     */
    public static String getEraseChatUrl() {
        return "http://partidos.backend.example/api/chats/eraseChat/";
    }

    /**
     * Sits directly under api with no user segment, like the other mass-payment endpoints.
     */
    public static String getValidateMassPaymentsUrl() {
        return "http://users.backend.example/api/validateMassPayments/";
    }

    public static String getDeleteFriendUrl() {
        return "http://users.backend.example/api/user/deleteFriend/";
    }

    public static String getJoinGlobalPorraUrl() {
        return "http://porras.backend.example/api/porra/joinGlobalPorra/";
    }

    public static String getFavoriteTeamsUrl() {
        return "http://users.backend.example/api/user/getFavoriteTeams/";
    }

    public static String getRandomPorraUrl() {
        return "http://porras.backend.example/api/porra/random/";
    }

    public static String getUserNumGamesByIdUrl() {
        return "http://porras.backend.example/api/porra/findUserNumGamesById/";
    }

    public static String getForgotPasswordUrl() {
        return "http://users.backend.example/api/user/forgotPassword/";
    }

    public static String getUserPorrasUrl() {
        return "http://porras.backend.example/api/porra/findUserPorras/";
    }

    public static String getRedeemDeferredPrizesUrl() {
        return "http://users.backend.example/api/user/redeemDeferredPrizes/";
    }

    /**
     * Uses the user/follow subpath, shared only with getFollowedUsersUrl.
     */
    public static String getFollowUserUrl() {
        return "http://users.backend.example/api/user/follow/followUser/";
    }

    /**
     * Game actions under strategoal are on the partidos host, together with rematch, abandon,
     * goal, movePiece and similar actions.
     */
    public static String getRejectDuelUrl() {
        return "http://partidos.backend.example/api/strategoal/rejectDuel/";
    }

    public static String getFollowedUsersUrl() {
        return "http://users.backend.example/api/user/follow/getFollowedUsers/";
    }

    public static String getRejectFriendUrl() {
        return "http://users.backend.example/api/user/rejectFriend/";
    }

    public static String getBlockedListUrl() {
        return "http://users.backend.example/api/user/getBlockedList/";
    }

    public static String getRematchUrl() {
        return "http://partidos.backend.example/api/strategoal/rematch/";
    }

    public static String getFriendsLastInteractionUrl() {
        return "http://users.backend.example/api/user/getFriendsLastInteraction/";
    }

    /**
     * Uses the porra/comment subpath, shared with getSendCommentUrl and
     * getLikeMultipleCommentsUrl.
     */
    public static String getReportTrollUrl() {
        return "http://porras.backend.example/api/porra/comment/reportTroll/";
    }

    public static String getPorraPrizeValueUrl() {
        return "http://porras.backend.example/api/porra/getPorraPrizeValue/";
    }

    /**
     * Resets and sync calls sit directly under api on the users host, outside the user segment.
     */
    public static String getResetSyncIpCountUrl() {
        return "http://users.backend.example/api/resetSyncIPCount/";
    }

    public static String getSavedAvatarListUrl() {
        return "http://users.backend.example/api/user/getSavedAvatarList/";
    }

    public static String getResetSyncL1L2Url() {
        return "http://users.backend.example/api/resetSyncL1L2/";
    }

    public static String getMatchesListThisWeekUrl() {
        return "http://users.backend.example/api/user/getMatchesListThisWeek/";
    }

    public static String getResponseInvitationUrl() {
        return "http://porras.backend.example/api/porra/responseInvitation/";
    }

    /**
     * Uses the api/fast path instead of api/porra, so it differs by more than its last segment
     * from the other global porra getters.
     */
    public static String getGlobalPorraCommentsUrl() {
        return "http://porras.backend.example/api/fast/porra/getGlobalPorraComments/";
    }

    public static String getResponseParticipationUrl() {
        return "http://porras.backend.example/api/porra/responseParticipation/";
    }

    /**
     * Three separate global porra endpoints exist: this compiled one, the fast one under api/fast,
     * and the plain one. Each is its own literal, so changing one does not change the others.
     */
    public static String getGlobalPorraCompiledUrl() {
        return "http://porras.backend.example/api/porra/getGlobalPorraCompiled/";
    }

    public static String getSaveAvatarChangesUrl() {
        return "http://users.backend.example/api/user/saveAvatarChanges/";
    }

    /**
     * Fast variant of the global porra read, under api/fast/porra.
     */
    public static String getGlobalPorraFastUrl() {
        return "http://porras.backend.example/api/fast/porra/getGlobalPorraFast/";
    }

    public static String getSaveAvatarToListUrl() {
        return "http://users.backend.example/api/user/saveAvatarToList/";
    }

    /**
     * Plain global porra read, under the usual api/porra path.
     */
    public static String getGlobalPorraUrl() {
        return "http://porras.backend.example/api/porra/getGlobalPorra/";
    }

    public static String getSearchUrl() {
        return "http://users.backend.example/api/user/search/";
    }

    /**
     * Ranking reads use the api/ranking path on the users host, shared with the tournament
     * getters.
     */
    public static String getRankingGroupUrl() {
        return "http://users.backend.example/api/ranking/getGroup/";
    }

    public static String getSendClickTutorialUrl() {
        return "http://users.backend.example/api/sendClickTutorial/";
    }

    public static String getSendCommentUrl() {
        return "http://porras.backend.example/api/porra/comment/send/";
    }

    public static String getSendDislikeUrl() {
        return "http://users.backend.example/api/user/sendDislike/";
    }

    public static String getSendEmailPrizesUrl() {
        return "http://users.backend.example/api/sendEmailPrizes/";
    }

    public static String getSendEmailDataRankingUrl() {
        return "http://users.backend.example/api/user/sendEmailDataRanking/";
    }

    public static String getSendPorraEmailDataUrl() {
        return "http://porras.backend.example/api/porra/sendEmailData/";
    }

    public static String getSendMassPaymentsDetailsUrl() {
        return "http://users.backend.example/api/sendMassPaymentsDetails/";
    }

    /**
     * Portal root used only by the privacy getters. It must end in a slash because they append
     * bare paths. getInfoBaseUrl is a separate literal, not derived from this value, so changing
     * the root here does not move the help pages.
     */
    public static String getBaseUrl() {
        return "http://portal.example/";
    }

    public static String getSendMessageUrl() {
        return "http://partidos.backend.example/api/chats/sendMessage/";
    }

    public static String getSendOpinionUrl() {
        return "http://users.backend.example/api/user/sendOpinion/";
    }

    public static String getAcceptFriendUrl() {
        return "http://users.backend.example/api/user/acceptFriend/";
    }

    public static String getRequestDeleteUserUrl() {
        return "http://users.backend.example/api/requestDeleteUser/";
    }

    /**
     * Token purchase uses two distinct paths, this consume-purchase call and
     * getAddTokensPreCheckUrl. This class returns both on request and does not enforce any order
     * between them.
     */
    public static String getAddTokensConsumePurchaseUrl() {
        return "http://porras.backend.example/api/porra/addTokensConsumePurchase/";
    }

    public static String getRequestBanUserUrl() {
        return "http://users.backend.example/api/requestBanUser/";
    }

    /**
     * The pre-check half of the token purchase pair, under the same api/porra path.
     */
    public static String getAddTokensPreCheckUrl() {
        return "http://porras.backend.example/api/porra/addTokensPreCheck/";
    }

    public static String getSetGamesSeenUrl() {
        return "http://partidos.backend.example/api/strategoal/setGamesSeen/";
    }

    public static String getAllTournamentsUrl() {
        return "http://users.backend.example/api/ranking/getAllTournaments/";
    }

    public static String getSetLanguageUrl() {
        return "http://users.backend.example/api/user/setLanguage/";
    }

    public static String getAllTournamentsScorersUrl() {
        return "http://users.backend.example/api/ranking/getAllTournamentsScorers/";
    }

    public static String getSetRatedAppPostUrl() {
        return "http://users.backend.example/api/user/setRatedAppPost/";
    }

    public static String getBlockPersonUrl() {
        return "http://users.backend.example/api/user/blockPerson/";
    }

    public static String getSetUserConfigUrl() {
        return "http://users.backend.example/api/user/setUserConfig/";
    }

    public static String getBlockedChatsPostUrl() {
        return "http://partidos.backend.example/api/chats/getBlockedChatsPost/";
    }

    /**
     * Root for the localized help pages, written out in full rather than built as getBaseUrl plus
     * info/. If the portal moves, the two roots must be kept in step by hand. The trailing slash
     * is needed because every help getter appends a bare file name.
     */
    public static String getInfoBaseUrl() {
        return "http://portal.example/info/";
    }

    public static String getStatsUrl() {
        return "http://users.backend.example/api/user/stats/getStats/";
    }

    public static String getBuyTokensWithDuelPointsUrl() {
        return "http://users.backend.example/api/user/buyTokensWithDuelPoints/";
    }

    public static String getAbandonUrl() {
        return "http://partidos.backend.example/api/strategoal/abandon/";
    }

    /**
     * Consume-purchase half of the premium24 pair, matching getBuyPremium24Url in the same way as
     * the token pair.
     */
    public static String getBuyPremium24ConsumePurchaseUrl() {
        return "http://porras.backend.example/api/porra/buyPremium24ConsumePurchase/";
    }

    public static String getInviteUrl() {
        return "http://porras.backend.example/api/porra/invite/";
    }

    /**
     * A duel tied to a porra, sent to the partidos host under strategoal rather than to the porras
     * host.
     */
    public static String getDuelUserPorraUrl() {
        return "http://partidos.backend.example/api/strategoal/duelUserPorra/";
    }

    public static String getBuyPremium24Url() {
        return "http://porras.backend.example/api/porra/buyPremium24/";
    }

    /**
     * Match data reads use the partidos/partidos path, which getPartidosUrl returns as a bare
     * prefix.
     */
    public static String getLastMatchUrl() {
        return "http://partidos.backend.example/api/partidos/getLastMatch/";
    }

    public static String getExchangeUrl() {
        return "http://partidos.backend.example/api/strategoal/exchange/";
    }

    public static String getBuyPremiumWithDuelPointsUrl() {
        return "http://users.backend.example/api/user/buyPremiumWithDuelPoints/";
    }

    public static String getLeagueStandingsUrl() {
        return "http://partidos.backend.example/api/partidos/getLeagueStandings/";
    }

    public static String getFindRandomGameUrl() {
        return "http://partidos.backend.example/api/strategoal/findRandomGame/";
    }

    public static String getBuyTokensAsGiftUrl() {
        return "http://users.backend.example/api/user/buyTokensAsGift/";
    }

    public static String getLeaveAllUrl() {
        return "http://porras.backend.example/api/porra/leaveAll/";
    }

    public static String getGamesPostUrl() {
        return "http://partidos.backend.example/api/strategoal/getGamesPost/";
    }

    public static String getChangeBetUrl() {
        return "http://porras.backend.example/api/porra/changeBet/";
    }

    /**
     * Leaving has three separate paths on the porras host: single, many and all, each a distinct
     * literal.
     */
    public static String getLeaveManyUrl() {
        return "http://porras.backend.example/api/porra/leaveMany/";
    }

    public static String getGameByIdUrl() {
        return "http://partidos.backend.example/api/strategoal/getGameById/";
    }

    public static String getChangeScoreUrl() {
        return "http://porras.backend.example/api/porra/changeScore/";
    }

    public static String getLeaveUrl() {
        return "http://porras.backend.example/api/porra/leave/";
    }

    public static String getGoalUrl() {
        return "http://partidos.backend.example/api/strategoal/goal/";
    }

    public static String getChatByIdUrl() {
        return "http://partidos.backend.example/api/chats/getChatById/";
    }

    public static String getLikeMultipleCommentsUrl() {
        return "http://porras.backend.example/api/porra/comment/likeMultipleComments/";
    }

    public static String getMovePieceUrl() {
        return "http://partidos.backend.example/api/strategoal/movePiece/";
    }

    public static String getChatsPostUrl() {
        return "http://partidos.backend.example/api/chats/getChatsPost/";
    }

    public static String getListPrizesUrl() {
        return "http://users.backend.example/api/user/stats/getListPrizes/";
    }

    public static String getSortUrl() {
        return "http://partidos.backend.example/api/strategoal/sort/";
    }

    public static String getCheckMassPaymentsUrl() {
        return "http://users.backend.example/api/checkMassPayments/";
    }

    public static String getLogoutUrl() {
        return "http://users.backend.example/api/logout/";
    }

    /**
     * Uses the api/update path on the users host, shared with the nick, notification and
     * enableChat updates.
     */
    public static String getSyncReachedUrl() {
        return "http://users.backend.example/api/update/syncReached/";
    }

    public static String getCheckNickUrl() {
        return "http://users.backend.example/api/checkNick/";
    }

    public static String getLoginUrl() {
        return "http://users.backend.example/api/login/";
    }

    public static String getTeamMatchesUrl() {
        return "http://partidos.backend.example/api/partidos/getTeamMatches/";
    }

    public static String getCheckVersionUrl() {
        return "http://users.backend.example/api/checkVersion/";
    }

    /**
     * Sits directly under api on the porras host, without the porra segment that most porras
     * endpoints use.
     */
    public static String getMainMenuCompiledPorrasUrl() {
        return "http://porras.backend.example/api/mainMenuCompiledPorras/";
    }

    /**
     * Uses the porra/tipster subpath, which no other getter in this class shares.
     */
    public static String getNewTipsterUrl() {
        return "http://porras.backend.example/api/porra/tipster/newTipster/";
    }

    public static String getCloseUrl() {
        return "http://porras.backend.example/api/porra/close/";
    }

    public static String getMatchInfoUrl() {
        return "http://partidos.backend.example/api/partidos/getMatchInfo/";
    }

    public static String getTokensHistoricUrl() {
        return "http://users.backend.example/api/user/getTokensHistoric/";
    }

    public static String getUpdateNickUrl() {
        return "http://users.backend.example/api/update/nick/";
    }

    public static String getMatchUrl() {
        return "http://partidos.backend.example/api/partidos/getMatch/";
    }

    public static String getTokensHistoricRestrictedUrl() {
        return "http://users.backend.example/api/user/getTokensHistoricRestricted/";
    }

    public static String getUpdateNotificationsUrl() {
        return "http://users.backend.example/api/update/notifications/";
    }

    public static String getMatchesResultsOnGoingUrl() {
        return "http://partidos.backend.example/api/partidos/getMatchesResultsOnGoing/";
    }

    public static String getTutorialsUrl() {
        return "http://users.backend.example/api/tutorials/";
    }

    public static String getConfirmPrizesUrl() {
        return "http://users.backend.example/api/confirmPrizes/";
    }

    public static String getMatchesResultsUrl() {
        return "http://partidos.backend.example/api/partidos/getMatchesResults/";
    }

    /**
     * Despite being a connection update, this path goes to the chats path on the partidos host,
     * not to api/update on the users host.
     */
    public static String getUpdateLastConnectionUrl() {
        return "http://partidos.backend.example/api/chats/updateLastConnection/";
    }

    public static String getConsumeTokenUrl() {
        return "http://porras.backend.example/api/porra/consumeToken/";
    }

    /**
     * Returns the bare prefix shared by getMatchUrl, getLastMatchUrl and the other partidos
     * endpoints. Those are complete literals, not built from this value, so editing it changes
     * only what its own callers receive.
     */
    public static String getPartidosUrl() {
        return "http://partidos.backend.example/api/partidos/";
    }

    public static String getUpdatePartidosPrizesUrl() {
        return "http://partidos.backend.example/api/partidos/updatePartidosPrizes/";
    }

    public static String getCreateUrl() {
        return "http://porras.backend.example/api/porra/create/";
    }

    public static String getNewBecomePremiumUrl() {
        return "http://users.backend.example/api/user/newBecomePremium/";
    }

    public static String getEnableChatUrl() {
        return "http://users.backend.example/api/update/enableChat/";
    }

    public static String getDeleteAvatarFromListUrl() {
        return "http://users.backend.example/api/user/deleteAvatarFromList/";
    }

    /**
     * A parameterless user ping on the users host. Like every endpoint getter here, each call
     * returns the same constant.
     */
    public static String getPingImAliveUrl() {
        return "http://users.backend.example/api/user/pingImAlive/";
    }

    /**
     * Per-week match list, separate from getMatchesListThisWeekUrl. Any week selection happens
     * outside this method, which takes no argument.
     */
    public static String getMatchesListPerWeekUrl() {
        return "http://users.backend.example/api/user/getMatchesListPerWeek/";
    }
}
