package app.settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.xml.XmlHandler;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Holds the parsed ticket feed. Each "root" element starts a new Ticket and each "histories"
 * element adds a history to the last ticket. The filter, split and sort methods replace or reorder
 * the tickets list, so call them after parsing is done.
 */
public class TicketList extends XmlHandler {

	private String listName = "TicketDataList";
	private boolean dirty = false;
	
	private ArrayList tickets = new ArrayList();
	private int usableCount = -1;
	
	public class TicketHistory {
		private int changeTo = 0;
		private Date created = null;
	
		public int getChangeTo() { return changeTo; }
		public Date getCreated() { return created; }
	}
	
	public class Ticket {
		private String qrCodeHash;
		
		private int id = 0;
		private int ticketsId = 0;
		private int inventoryQuantity = 0;
		private int usedQuantity = 0;
		private Date availableAt = null;
		private Date expiredAt = null;
		private boolean keepDisplayOn = false;
		private int quantity = 0;
		private String name = "";
		private String bgColor = null;
		private int thumbnailImageId = 0;
		private int topImageId = 0;
		private boolean isNew = false;
		private ArrayList histories = new ArrayList();
		private String usersName = "";
		private Date created = null;
		private Date modified = null;
		private boolean expired = false;
		private String barcodeNumber = "";
		private int onetime = 0;
		private ArrayList children = null;
		private Ticket parent = null;
		private boolean inventoryEmpty = false;
		private Date lastUsedDate = null;
		
		/**
		 * Parent and children are not carried over. A copy starts unattached, and splitTicket
		 * links it to a root itself.
		 */
		public Ticket copy() {
			Ticket t = new Ticket();
			t.id = this.id;
			t.ticketsId = this.ticketsId;
			t.inventoryQuantity = this.inventoryQuantity;
			t.usedQuantity = this.usedQuantity;
			t.availableAt = this.availableAt;
			t.expiredAt = this.expiredAt;
			t.keepDisplayOn = this.keepDisplayOn;
			t.quantity = this.quantity;
			t.name = this.name;
			t.bgColor = this.bgColor;
			t.thumbnailImageId = this.thumbnailImageId;
			t.topImageId = this.topImageId;
			t.isNew = this.isNew;
			// A new list, so clearing a split ticket's histories leaves the source ticket's
			// histories intact.
			t.histories = new ArrayList(this.histories);
			t.usersName = this.usersName;
			t.created = this.created;
			t.modified = this.modified;
			t.expired = this.expired;
			t.qrCodeHash = this.qrCodeHash;
			t.barcodeNumber = this.barcodeNumber;
			t.onetime = this.onetime;
			
			// do not clone the children or parent reference
			t.children = null;
			t.parent = null;
			
			// inventory empty state
			t.inventoryEmpty = this.inventoryEmpty;
			
			return t;
		}
		
		public Date getAvailableAt() {
			return availableAt;
		}
		
		public String getBarcodeNumber() {
			return barcodeNumber;
		}

		public String getBgColor() {
			return bgColor;
		}

		public Date getCreated() {
			return created;
		}

		public Date getExpiredAt() {
			return expiredAt;
		}

		public ArrayList<TicketHistory> getHistories() {
			return histories;
		}

		public int getId() {
			return id;
		}

		public int getInventoryQuantity() {
			return inventoryQuantity;
		}

		public Date getLastUsedDate() {
			return lastUsedDate;
		}

		public int getOnetime() {
			return onetime;
		}
		
		public ArrayList getChildren() {
			return children;
		}
		
		public Ticket getParent() {
			return parent;
		}
		
		public int getThumbnailImageId() {
			return thumbnailImageId;
		}

		public int getTicketsId() {
			return ticketsId;
		}

		public String getName() {
			return name;
		}
		public boolean isNew() {
			return isNew;
		}

		public int getTopImageId() {
			return topImageId;
		}
		
		public int getUsedQuantity() {
			return usedQuantity;
		}
		
		/**
		 * Always leaves a new, empty, non-null list. splitTicket adds children right after calling
		 * this.
		 */
		public void clearChildren() {
			if(children != null && children.size() != 0) {
				children.clear();
			}
			children = new ArrayList();
		}

		public boolean isExpired() {
			return expired;
		}
		
		public void setInventoryQuantity(int quantity) {
			inventoryQuantity = quantity;
		}
		
		public void setLastUsedDate(Date date) {
			this.lastUsedDate = date;
		}
		
		public void setParent(Ticket parent) {
			this.parent = parent;
		}
		
		public void setInventoryEmpty(boolean inventoryEmpty) {
			this.inventoryEmpty = inventoryEmpty;
		}
		
		public void setUsedQuantity(int quantity) {
			this.usedQuantity = quantity;
		}
	}
	
	/**
	 * Sorts tArray in place and returns the same list. The order is descending, newest first.
	 * CREATE sorts on created, EXPIRED_AT on expiredAt, and any other key on lastUsedDate.
	 */
	private ArrayList sortBy(ArrayList tArray, final String sortKey) {
		// put the array through a sort comparator
		Collections.sort(tArray, new Comparator<Ticket>() {
			@Override
			public int compare(Ticket ticket1, Ticket ticket2) {
				// which field are we sorting on?
				
				if (sortKey.equals("CREATE")) {
					// created date
					
					if(ticket1.getCreated() == null || ticket2.getCreated() == null) {
						return 0;
					} else {
						// Returns -1 when ticket1 is later, which puts later dates first.
						if(ticket1.getCreated().getTime() > ticket2.getCreated().getTime()) {
							return -1; 
						} else if(ticket1.getCreated().getTime() < ticket2.getCreated().getTime()) {
							return 1;
						} else {
							return ticket1.getCreated().compareTo(ticket2.getCreated());
						}
					}
					
				} else if (sortKey.equals("EXPIRED_AT")) {
					// expiration date
					
					if(ticket1.getExpiredAt() == null || ticket2.getExpiredAt() == null) {
						return 0;
					} else {
						if(ticket1.getExpiredAt().getTime() > ticket2.getExpiredAt().getTime()) {
							return -1; 
						} else if(ticket1.getExpiredAt().getTime() < ticket2.getExpiredAt().getTime()) {
							return 1;
						} else {
							return ticket1.getExpiredAt().compareTo(ticket2.getExpiredAt());
						}
					}
					
				} else {
					// last used date
					
					if(ticket1.getLastUsedDate() == null || ticket2.getLastUsedDate() == null) {
						if(ticket1.getLastUsedDate() == ticket2.getLastUsedDate()) {
							return 0;
						}
						return ticket1.getLastUsedDate() == null ? 1 : -1;
					} else {
						if(ticket1.getLastUsedDate().getTime() > ticket2.getLastUsedDate().getTime()) {
							return -1; 
						} else if(ticket1.getLastUsedDate().getTime() < ticket2.getLastUsedDate().getTime()) {
							return 1;
						} else {
							return ticket1.getLastUsedDate().compareTo(ticket2.getLastUsedDate());
						}
					}
					
				}
			}
		});
		
		return tArray;
	}
	
	/**
	 * A "histories" element is attached to the last ticket created, so it must come after a
	 * "root".
	 */
	@Override
	protected void onElementStart(String element) {
		if(element.equals("root")) {
			Ticket item = new Ticket();
			item.histories = new ArrayList();
			this.tickets.add(item);
		}
		
		if(element.equals("histories")) {
			Ticket t = (Ticket)this.tickets.get(this.tickets.size() - 1);
			if(t.histories == null) {
				t.histories = new ArrayList();
			}
			
			t.histories.add(new TicketHistory());
		}
	}
	
	
	@Override
	protected void onElementValue(String element, String name, String value) {
		if (element.equals("root")) {
			
			// each top level element modifies the element we created earlier
			
			if(this.tickets.size() <= 0) {
				// Values that arrive before any root element are ignored.
				return;
			}
			
			Ticket t = (Ticket)this.tickets.get(this.tickets.size() - 1);
			if (name.equals("id")) {
				t.id = Integer.valueOf(value);
				
			} else if (name.equals("tickets_id")) {
				t.ticketsId = Integer.valueOf(value);
				
			} else if (name.equals("inventory_quantity")) {
				t.inventoryQuantity = Integer.valueOf(value);
				// inventoryEmpty is set from the feed only when the value is zero.
				// setInventoryQuantity does not change it later.
				if(t.inventoryQuantity == 0) {
					t.inventoryEmpty = true;
				}
				
			} else if (name.equals("used_quantity")) {
				t.usedQuantity = Integer.valueOf(value);
				
			} else if (name.equals("availabled_at")) {
				// The key is matched exactly as spelled in the feed.
				t.availableAt = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
				
			} else if (name.equals("expired_at")) {
				t.expiredAt = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
				
			} else if (name.equals("keep_display_on")) {
				// {0,1}
				if (Integer.valueOf(value) == 0) {
					t.keepDisplayOn = false; 
				} else {
					t.keepDisplayOn = true;
				}
				
			} else if (name.equals("quantity")) {
				try {
					t.quantity = Integer.valueOf(value);
				} catch(Exception ex) {
					
				} finally {
					t.quantity = 0;
				}
				
			} else if (name.equals("name")) {
				t.name = value;
				
			} else if (name.equals("bg_color")) {
				t.bgColor = value;
				// A colour shorter than six characters is replaced by "000000".
				if(t.bgColor.length() < 6) {
					t.bgColor = "000000";
				}
				
			} else if (name.equals("thumbnail_image_id")) {
				t.thumbnailImageId = Integer.valueOf(value);
				
			} else if (name.equals("top_image_id")) {
				t.topImageId = Integer.valueOf(value);
				
			} else if (name.equals("is_new")) {
				// {0,1}
				if (Integer.valueOf(value) == 0) {
					t.isNew = false; 
				} else {
					t.isNew = true;
				}
				
			} else if (name.equals("users_name")) {
				t.usersName = value;
				
			} else if (name.equals("created")) {
				t.created = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
				
			} else if (name.equals("modified")) {
				t.modified = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
				
			} else if (name.equals("qr_code_hash")) {
				t.qrCodeHash = value;
				
			} else if (name.equals("barcode_number")) {
				t.barcodeNumber = value;
				
			} else if (name.equals("onetime")) {
				t.onetime = Integer.valueOf(value);
				
			}
			
			
		} else if(element.equals("histories")) {
			
			// each history element modifies the history we created earlier
			if(this.tickets.size() <= 0) {
				return;
			}
			
			Ticket t = (Ticket)this.tickets.get(this.tickets.size() - 1);
			
			if(t.histories.size() <= 0) {
				return;
			}
			
			TicketHistory h = (TicketHistory)t.histories.get(t.histories.size() - 1);
			
			if (name.equals("change_to")) {
				h.changeTo = Integer.valueOf(value);
			} else if (name.equals("created")) {
				h.created = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
			}
			
		}
		
	}
	
	/**
	 * Turns one ticket with counts into single-unit tickets. The root goes into destList first,
	 * then its children. With inventory 2, used 1 and one history, the root is {1,0} and availX
	 * drops to 1. One available child {1,0} and one used child {0,1} follow, and the used child
	 * gets history index 0. That makes three entries.
	 */
	public void splitTicket(Ticket origTicket, ArrayList destList) {
		// split the ticket into a root ticket and one child ticket for each remaining
		// available or used unit
		
		// check which quantity applies to the ticket
		int availX = origTicket.inventoryQuantity;
		int usedX = origTicket.usedQuantity;
		int usedEntries = origTicket.histories.size();
		
		// for an individual ticket the unused and used should be able to be added to equal 1
		// create a copy to put at the root
		Ticket rootTicket = origTicket.copy();
		rootTicket.setParent(null);
		
		// With no inventory the root stands for a used unit. With used 2 and histories 2, the root
		// takes the newest history, usedX becomes 1, and the one used child gets history index 0.
		if(availX == 0) {
			// re-state to {0,1}
			rootTicket.setInventoryQuantity(0);
			rootTicket.setUsedQuantity(1);
			
			// since we are flagging the root as used, we need to decrement the used count
			if(usedX > 0) {
				usedX--;
			}
			
			if(usedEntries > 0) {
				TicketHistory th = (TicketHistory)origTicket.getHistories().get(origTicket.getHistories().size() - 1);
				if(th != null) {
					rootTicket.histories.clear();
					rootTicket.histories.add(th);
				}
				
				usedEntries--;
			}

		} else {
			// re-state to {1,0}
			rootTicket.setInventoryQuantity(1);
			rootTicket.setUsedQuantity(0);
			
			// since the root takes one of the available units, we need to decrement the available
			if(availX > 0) {
				availX--;
			}
		}
		
		// add the root to the destination
		destList.add(rootTicket);
		
		// check whether there is anything to do with available counts
		if((availX + usedX) > 0) {
			
			// add the rest under the root ticket
			
			// reset the child list of the root
			rootTicket.clearChildren();
			
			// for each ticket that is not used, create a ticket for it
			for(int ticketCount = 0; ticketCount < availX; ticketCount++) {
				// Each child is its own copy, so the setters below never touch origTicket. Copies
				// share the TicketHistory objects but each has its own list.
				Ticket ticket = origTicket.copy();
				
				ticket.setInventoryQuantity(1);
				ticket.setUsedQuantity(0);
				ticket.setParent(rootTicket);
				rootTicket.children.add(ticket);
				
				// add the child to the destination
				destList.add(ticket);
			}
			

			// for each ticket that is used, create a ticket with its history entry
			for(int ticketCount = 0; ticketCount < usedX; ticketCount++) {
				Ticket ticket = origTicket.copy();
				
				ticket.setInventoryQuantity(0);
				ticket.setUsedQuantity(1);
				ticket.setInventoryEmpty(true);
				
				if(ticketCount < usedEntries) {

					// Counts down from the newest history the root did not take. ticketCount 0
					// gets usedEntries - 1, the next gets usedEntries - 2, and so on.
					TicketHistory th = (TicketHistory)origTicket.histories.get(usedEntries - 1 - ticketCount);
					if(th != null) {
						ticket.histories.clear();
						ticket.histories.add(th);
					}
				}
				
				ticket.setParent(rootTicket);
				rootTicket.children.add(ticket);
				
				// add the child to the destination
				destList.add(ticket);
			}
		}
	}
	
	public void sortTickets() {
		
		// if there is only one element or nothing - dont bother trying to sort
		if(tickets.size() > 1) {
			
			// iterate through the ticket array and sort into available, expired and used and order by
			// the last used date
			ArrayList availableTickets = new ArrayList();
			ArrayList expiredTickets = new ArrayList();
			ArrayList usedTickets = new ArrayList();
			
			
			for(Ticket t : (ArrayList<Ticket>)this.tickets) {
				// A ticket with no inventory that is not expired, or one flagged inventoryEmpty,
				// counts as used. Only an expired ticket that still has inventory and no empty
				// flag counts as expired.
				if(t.expired || t.inventoryQuantity <= 0) {
					// tickets that are expired or already used
					
					if(t.inventoryEmpty || !t.expired) {
						// used tickets
						TicketHistory th = t.getHistories().isEmpty() ? null : (TicketHistory)t.getHistories().get(t.getHistories().size() - 1);
						if(th != null) {
							t.setLastUsedDate(th.created);
						}
						usedTickets.add(t);
					} else {
						// expired tickets
						expiredTickets.add(t);
					}
				} else {
					// tickets that can be used
					availableTickets.add(t);
				}
			}
			
			// clear the tickets
			this.tickets.clear();
			
			// sort each of the sublists
			availableTickets = sortBy(availableTickets, "CREATE");
			expiredTickets = sortBy(expiredTickets, "EXPIRED_AT");
			usedTickets = sortBy(usedTickets, "LAST_USED_DATE");
			
			// ensure that the order of the objects, available, expired, used
			this.tickets.addAll(availableTickets);
			this.tickets.addAll(expiredTickets);
			this.tickets.addAll(usedTickets);
		}
	}
	
	public ArrayList getTickets() {
		return tickets;
	}
	
	public void clearTickets() {
		// Always leaves tickets as a new, non-null list.
		if(tickets != null && tickets.size() != 0) {
			tickets.clear();
		}
		this.tickets = new ArrayList();
	}
	
	// after this method, one-time tickets are split into a root ticket followed by its child tickets
	public void expandSplits() {
		
		// Only tickets with onetime == 1 are split. The others are kept unchanged and the original
		// order is preserved.
		ArrayList expandedList = new ArrayList();
		
		for(Ticket t : (ArrayList<Ticket>)tickets) {
			if(t.onetime == 1) {
				splitTicket(t, expandedList);
			} else {
				expandedList.add(t);
			}
		}
		
		// transfer the expanded list
		tickets.clear();
		tickets = expandedList;
		
	}
	
	/**
	 * Keeps only tickets that have an availableAt date. The others are dropped from the list.
	 */
	public void filterAvailable() {
		// filter the tickets to only contain the tickets that have an available time
		
		ArrayList filteredTickets = new ArrayList();
		for(Ticket t : (ArrayList<Ticket>)tickets) {
			if(t.availableAt != null) {
				filteredTickets.add(t);
			}
		}
		
		// transfer the pruned list
		tickets.clear();
		tickets = filteredTickets;
	}
	
	
	public void filterActive() {
		
		// filter out the tickets that are not active (displayed on screen)
		
		ArrayList activeTickets = new ArrayList();
		
		// current date
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		Date d = c.getTime();
		
		for(Ticket t : (ArrayList<Ticket>)tickets) {
			// With keepDisplayOn a ticket is shown even before availableAt is reached. Without it,
			// a ticket is shown only once now is at or past availableAt. Both cases require
			// availableAt.
			if(!t.keepDisplayOn) {
				// this ticket is only shown once it is available
				
				// ensure the current time has reached the available at date
				if(t.availableAt != null && d.getTime() >= t.availableAt.getTime()) {
					activeTickets.add(t);
				}
			} else {
				// this ticket is shown whenever it has an available at date
				if(t.availableAt != null) {
					activeTickets.add(t);
				}
			}
		}

		// transfer the active tickets to the tickets list
		tickets.clear();
		tickets = activeTickets;
	}
	
	public void countUsable() {
		// usableCount stays -1 until this method runs. Only new, unexpired tickets with inventory
		// are counted.
		usableCount = 0;
		for(Ticket t : (ArrayList<Ticket>)tickets) {
			if(t.isNew && !t.isExpired() && t.inventoryQuantity != 0) {
				usableCount++;
			}
		}
	}
	
	public void markExpired() {
		// Current date
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		Date d = c.getTime();
		
		for(Ticket t : (ArrayList<Ticket>)tickets) {
			// Marks expired only when now is strictly after expiredAt. It never resets the flag to
			// false.
			if(t.expiredAt != null && d.getTime() > t.expiredAt.getTime()) {
				t.expired = true;
			}
		}
	}
	
	/**
	 * Split children keep their root's id, so this clears the flag on every unit of a split
	 * ticket.
	 */
	public void clearNew(int id) {
		// clear the new flag on the tickets with the given id
		
		for(Ticket t : (ArrayList<Ticket>)tickets) {
			if(id == t.id){
				t.isNew = false;
			}
		}
	}
}
