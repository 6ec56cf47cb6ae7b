/*
 * Holds one page of comments read from JSON, with paging counters and the last comment item, and
 * turns the two-level comment tree into a single list for display. getFlatComments walks the
 * top-level comments in order and places each one's replies right after it. It writes display
 * flags onto the same Comment objects it returns, so the flat list and getComments share
 * instances. operation_type sits beside the parsed data and starts at Api.DEFAULT until a caller
 * sets it. Unknown JSON keys are ignored, and null fields are left out when written back.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.api.Api;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APICommentResponse {

    @JsonProperty("results")
    private ArrayList<Comment> comments = new ArrayList<>();

    @JsonProperty("page")
    private Integer page;
    @JsonProperty("items_per_page")
    private Integer items_per_page;
    @JsonProperty("count")
    private Integer count;
    @JsonProperty("total_count")
    private Integer total_count;
    @JsonProperty("last_comment")
    private PageItem last_comment;


    private Integer operation_type = Api.DEFAULT;

    public APICommentResponse() {
    }

    public Integer getOperation_type() {
        return operation_type;
    }

    public void setOperation_type(Integer operation_type) {
        this.operation_type = operation_type;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getItems_per_page() {
        return items_per_page;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getTotal_count() {
        return total_count;
    }

    public PageItem getLast_comment() {
        return last_comment;
    }

    /**
     * For comments [A with replies B and C, then D] the result is A (type 0), B (type 1, parent
     * A), C (type 1, parent A, is_last), D (type 0).
     */
    public ArrayList<Comment> getFlatComments() {
        ArrayList<Comment> flatComments = new ArrayList<>();
        for (Comment comment : comments) {
            // Type 0 marks a top-level row. A comment blocked by either flag is also marked
            // collapsed, and nothing here sets collapsed back to false.
            comment.setType(0);
            if(comment.isBlocked() || comment.isComment_blocked()){
                comment.setCollapsed(true);
            }
            flatComments.add(comment);
            // A null or empty reply list adds no rows and sets no is_last flag.
            if(comment.getReponses() != null && !comment.getReponses().isEmpty()){
                Comment lastChild = null;
                for(Comment child : comment.getReponses()){
                    lastChild = child;
                    lastChild.setType(1);
                    lastChild.setParentComment(comment);
                    flatComments.add(lastChild);
                }
                // Only the final reply of each group gets is_last.
                if(lastChild != null){
                    lastChild.setIs_last(true);
                }
            }
        }
        return flatComments;
    }
}
