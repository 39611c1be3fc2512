package app.cyravia.util;

import gal.tic.gapp.elementos.FilterStatus;
import gal.tic.gapp.elementos.GlpiUser;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * All state is static: the filter and one StringBuilder that every build replaces, so two builds
 * running at once would write into each other's output. applyFilter must be called before any
 * build, since every step reads filterStatus.
 */
public class TicketSearchUrlBuilder {

    /*
     * Link operators
     */
    private static final String LINK_AND = "AND";
    private static final String LINK_OR = "OR";
    private static final String LINK_AND_NOT = "AND-NOT";

    /*
     * Search type operators
     */
    private static final String SEARCH_CONTAINS = "contains";
    private static final String SEARCH_EQUALS = "equals";
    private static final String SEARCH_NOT_EQUALS = "notequals";
    private static final String SEARCH_LESS_THAN = "lessthan";
    private static final String SEARCH_MORE_THAN = "morethan";
    private static final String SEARCH_UNDER = "under";
    private static final String SEARCH_NOT_UNDER = "notunder";

    private static final String ORDER_DESC = "DESC";
    private static final String ORDER_ASC = "ASC";
    private static final String STATUS_NEW = "1";
    private static final String STATUS_ASSIGNED = "2";
    private static final String STATUS_PLANNED = "3";
    private static final String STATUS_PENDING = "4";
    private static final String STATUS_SOLVED = "5";
    private static final String STATUS_CLOSED = "6";

    /*
     * Ticket search option IDs
     */
    private static final int MODIFIED_DATE_FIELD = 19;
    private static final int CONTENT_FIELD = 21;
    private static final int PRIORITY_FIELD = 3;
    private static final int ASSIGNEE_ID_FIELD = 5;
    private static final int OPEN_DATE_FIELD = 15;
    private static final int REQUESTER_ID_FIELD = 4;
    private static final int STATUS_FIELD = 12;

    private static final int TIME_TO_RESOLVE_FIELD = 18;

    /*
     * Date formatter
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String BASE_SEARCH_URL = "/search/Ticket?uid_cols=true&is_deleted=0";
    /**
     * buildSearchUrl starts from this and forces extra result columns; buildUnfilteredUrl starts
     * from BASE_SEARCH_URL without them.
     */
    private static final String DEFAULT_SEARCH_URL_FULL = BASE_SEARCH_URL + "&forcedisplay[0]=21&forcedisplay[1]=18&forcedisplay[2]=19&forcedisplay[3]=12&forcedisplay[4]=3&forcedisplay[5]=80&forcedisplay[6]=15&forcedisplay[7]=14&forcedisplay[8]=30";
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;

    private static StringBuilder queryBuilder;
    private static FilterStatus filterStatus = null;

    /**
     * applyFilter
     *
     * Sets the filter to be used.
     *
     * @param filter The filter to be used.
     */
    public static void applyFilter(FilterStatus filter) {
        setFilterStatus(filter);
    }

    /**
     * appendRange
     *
     * Appends to the url the parameters 'range', that indicate how many results
     * to show at the screen.
     */
    private static void appendRange() {
        // Example: limit 0 and page size 20 append "&range=0-20".
        queryBuilder.append("&range=");
        queryBuilder.append(filterStatus.getLimit());
        queryBuilder.append("-");
        queryBuilder.append(filterStatus.getPageSize());
    }

    /**
     * appendCriteria
     *
     * This is the main core of the GLPI search criterion creating the URL, because all tickets
     * states can be selected, and for each one, as well, the range of date,
     * references, requester and assigned, so the combination of all these parameters is
     * done here to get the url corresponding to the user selection.
     */
    private static void appendCriteria(GlpiUser userGapp) {
        // Each selected status adds its own group: the status criterion, then the user and date
        // criteria for it. Only the first status is linked with AND and the rest with OR, while
        // user and date criteria always use AND.
        if (filterStatus.isShowNew()) {
            // Status criteria
            appendCriterion(getLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_NEW);

            // User criteria
            appendUserCriteria(userGapp);

            // Date criteria
            appendDateRangeCriteria();
        }

        if (filterStatus.isShowAssigned()) {
            // Status criteria
            appendCriterion(getLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_ASSIGNED);

            // User criteria
            appendUserCriteria(userGapp);

            // Date criteria
            appendDateRangeCriteria();
        }

        if (filterStatus.isShowPlanned()) {
            // Status criteria
            appendCriterion(getLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_PLANNED);

            // User criteria
            appendUserCriteria(userGapp);

            // Date criteria
            appendDateRangeCriteria();
        }

        if (filterStatus.isShowPending()) {
            // Status criteria
            appendCriterion(getLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_PENDING);

            // User criteria
            appendUserCriteria(userGapp);

            // Date criteria
            appendDateRangeCriteria();
        }

        if (filterStatus.isShowSolved()) {
            // Status criteria
            appendCriterion(getLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_SOLVED);

            // User criteria
            appendUserCriteria(userGapp);

            // Date criteria
            appendDateRangeCriteria();
        }

        if (filterStatus.isShowClosed()) {
            // Status criteria
            appendCriterion(getLinkOperator(), STATUS_FIELD, SEARCH_EQUALS, STATUS_CLOSED);

            // User criteria
            appendUserCriteria(userGapp);

            // Date criteria
            appendDateRangeCriteria();
        }

        // The first criterion of the next search is linked with AND again
        filterStatus.setFirstCriterion(true);
    }

    /**
     * appendCriterion
     *
     * This method appends a single criterion to the search URL. It uses the filter's criterion
     * index, which is increased every time this method is called.
     *
     * @param link       The logical operator - LINK_AND, LINK_OR, LINK_AND_NOT
     * @param field      The ID of the field to be search
     * @param searchType The type of search - using constants SEARCH_CONTAINS, SEARCH_EQUALS etc.
     * @param value      The value to be search for the given field
     */
    private static void appendCriterion(String link, int field, String searchType, String value) {
        // Example for the first criterion of a build:
        // "&criteria[0][link]=AND&criteria[0][field]=12&criteria[0][searchtype]=equals&criteria[0][value]=1".
        // The index advances only after all four keys, so they always share one index.
        queryBuilder.append("&criteria[");
        queryBuilder.append(filterStatus.getCriterionIndex());
        queryBuilder.append("][link]=");
        queryBuilder.append(link);
        queryBuilder.append("&criteria[");
        queryBuilder.append(filterStatus.getCriterionIndex());
        queryBuilder.append("][field]=");
        queryBuilder.append(field);
        queryBuilder.append("&criteria[");
        queryBuilder.append(filterStatus.getCriterionIndex());
        queryBuilder.append("][searchtype]=");
        queryBuilder.append(searchType);
        queryBuilder.append("&criteria[");
        queryBuilder.append(filterStatus.getCriterionIndex());
        queryBuilder.append("][value]=");
        queryBuilder.append(value);
        filterStatus.nextCriterionIndex();
    }

    /**
     * getLinkOperator
     *
     * Returns the right logical operator for the next criterion.
     *
     * @return LINK_AND for the very first criterion, and LINK_OR for the rest.
     */
    private static String getLinkOperator() {
        // Reading the operator has a side effect: the first-criterion flag marks that no criterion has
        // been linked yet and is cleared on first use. appendCriteria sets it again at the end.
        if (filterStatus.isFirstCriterion()) {
            filterStatus.setFirstCriterion(false);
            return LINK_AND;
        } else {
            return LINK_OR;
        }
    }

    /**
     * buildSearchUrl
     *
     * Build search URL using the specified user.
     *
     * @param userGapp The user recently logged in GLPI
     * @return A String with the search url with all parameters added, the main core of this class.
     */
	public static String buildSearchUrl(GlpiUser userGapp) {
        // Resetting the index makes criteria start at criteria[0]; buildUnfilteredUrl skips this,
        // so its numbering continues from the previous build.
        filterStatus.setCriterionIndex(0);
        queryBuilder = new StringBuilder();
        queryBuilder.append(DEFAULT_SEARCH_URL_FULL);
        appendCriteria(userGapp);
        appendSort();
        appendRange();
        return queryBuilder.toString();
    }


    /**
     * appendDateRangeCriteria
     *
     * Append date criteria to the search criteria. Depending on the offset the
     * corresponding field, 'mod' for modified date and 'open' for open date,
     * and after it the greater than and less than values are added.
     *
     */
    private static void appendDateRangeCriteria() {
        int offset = filterStatus.getDateFilterMode();
        switch (offset) {
            // Case 1 falls through into case 2, so offset 1 adds both the end and the start bound
            // on the modified date and offset 2 only the start bound. Cases 3 and 4 do the same
            // for the open date.
            case 1: // Modified date
                // Final
                appendCriterion(LINK_AND, MODIFIED_DATE_FIELD, SEARCH_LESS_THAN, filterStatus.getEndDate().format(DATE_FORMAT));
            case 2: // Modified date
                // Initial
                appendCriterion(LINK_AND, MODIFIED_DATE_FIELD, SEARCH_MORE_THAN, filterStatus.getStartDate().format(DATE_FORMAT));
                break;
            case 3: // Open date
                // Final
                appendCriterion(LINK_AND, OPEN_DATE_FIELD, SEARCH_LESS_THAN, filterStatus.getEndDate().format(DATE_FORMAT));
            case 4: // Open date
                // Initial
                appendCriterion(LINK_AND, OPEN_DATE_FIELD, SEARCH_MORE_THAN, filterStatus.getStartDate().format(DATE_FORMAT));
                break;
            default:
                // No date criteria while no offset is selected.
        }
    }

    /**
     * appendSort
     *
     * Append a sort order by modified date, open date... etc.
     */
    public static void appendSort() {

        // Append the sort operator
        queryBuilder.append("&sort=");
        // An unknown sort order leaves "&sort=" with no value and no order parameter.
        switch (filterStatus.getSortOrder()) {
            case 0: // Sort by modification date (default)
                queryBuilder.append(MODIFIED_DATE_FIELD);
                // For the modification date the flag is inverted: isAscending() false sends ASC.
                queryBuilder.append("&order=").append(!filterStatus.isAscending() ? ORDER_ASC : ORDER_DESC);
                break;
            case 1:
                queryBuilder.append(PRIORITY_FIELD);
                queryBuilder.append("&order=").append(filterStatus.isAscending() ? ORDER_ASC : ORDER_DESC);
                break;
            case 2:
                queryBuilder.append(TIME_TO_RESOLVE_FIELD);
                queryBuilder.append("&order=").append(filterStatus.isAscending() ? ORDER_ASC : ORDER_DESC);
                break;
        }
    }

    public static FilterStatus getFilterStatus() {
        return filterStatus;
    }

    public static void setFilterStatus(FilterStatus nFilterStatus) {
        filterStatus = nFilterStatus;
    }

    /**
     * buildUnfilteredUrl
     *
     * Builds the search URL without the forced display columns and without resetting the
     * criterion index.
     *
     * @param userGapp The user actualy logged in the app and GLPI
     * @return A String representing the search url.
     */
    public static String buildUnfilteredUrl(GlpiUser userGapp) {
        // Build a new one
        queryBuilder = new StringBuilder();
        queryBuilder.append(BASE_SEARCH_URL);
        appendCriteria(userGapp);
        appendSort();
        appendRange();
        return queryBuilder.toString();

    }

    /**
     * appendUserCriteria
     *
     * This method appends the user criterion that matches the filter's kind, based on the
     * current user Id.
     *
     * @param userGapp The current user logged in the app and GLPI
     */
    private static void appendUserCriteria(GlpiUser userGapp) {
        // Kind 0 or any unknown kind adds no user criterion.
        switch (filterStatus.getKind()) {
            case 0:
                appendNothing();
                break;
            case 1:
                appendRequesterCriterion(userGapp);
                break;
            case 2:
                appendAssigneeCriterion(userGapp);
                break;
        }
    }

    /**
     * appendNothing
     * <p>
     * This method won't append any search criterion, does nothing.
     */
    private static void appendNothing() {
        // It's intentionally blank, do nothing.
    }

    /** ************************************
     * Append Requester Criterion
     * @param userGapp The current user in the app and in the GLPI server
     */

    private static void appendRequesterCriterion(GlpiUser userGapp) {
        appendCriterion(LINK_AND, REQUESTER_ID_FIELD, SEARCH_EQUALS, String.valueOf(userGapp.getUserId()));
    }

    /** *************************************
     * appendAssigneeCriterion
     *
     * This method appends a user search criterion looking only for tickets where the user is
     * assigned.
     *
     * @param userGapp The current user logged in the appp and in the GLPI server
     */
    private static void appendAssigneeCriterion(GlpiUser userGapp) {
        appendCriterion(LINK_AND, ASSIGNEE_ID_FIELD, SEARCH_EQUALS, String.valueOf(userGapp.getUserId()));
    }

}
