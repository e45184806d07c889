/*
 * Serializable discussion topic with its author, its comments and its like state; Comment is the
 * nested entry for each comment, with its own like data. The constructor sets changeNumber to -1
 * and starts the comment list empty. nComments is a separate count and is not derived from that
 * list.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValvobexTopic implements Serializable {

	private static final long serialVersionUID = 6126122362588619752L;

    public static class Comment implements Serializable {
    	private static final long serialVersionUID = 1995894200645606635L;

    	public int		id;
        public String   text;
        public ValvobexUser user;
        public Date time;
        
        public boolean localIsLike;
        public int 		nLikes;
        /**
         * Protected, unlike the topic's public removed flag, so only this package and subclasses
         * can reach it.
         */
        protected boolean		removed;
        
        public Comment()
        {
        	this.localIsLike = false;
        }
    }

    public int 		id;
    public String 	title;
    public String 	text;
    public String 	contentType;
    public ValvobexUser 	 user;
    public Date 	 time;
    public int 		 nComments;
    public List<Comment> comments;
    public int	 	 changeNumber;
    public String 	 photoUrl;
    
    
    public boolean localIsLike;
    public int 		 nLikes;
    public boolean   hasNew;
    public boolean 	 removed;	
    
    
    public ValvobexTopic()
    {
    	super();
    	this.localIsLike = false;
    	comments = new ArrayList<Comment>();
    	this.changeNumber = -1;
    }
}
